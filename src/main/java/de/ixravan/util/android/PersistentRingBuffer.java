package de.ixravan.util.android;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class PersistentRingBuffer {

    private static final String TAG = "PersistentRingBuffer";
    private static final boolean DEBUG = false;

    private int size;
    private File bufferFile;
    public List<Object> buffer;
    private Comparator comparator;


    /**
     * Again but with defaults
     *
     * @param size
     * @param file
     */
    public PersistentRingBuffer(int size, File file) throws IOException {
        this(size, file, null);
    }


    /**
     * Create a persistent ring buffer under the give parent path with the given size
     *
     * @param size
     * @param file
     */
    public PersistentRingBuffer(int size, File file, Comparator comparator) throws IOException {

        this.size = size;
        buffer = new LinkedList<Object>();
        this.comparator = comparator;

        // The file argument is a directory, created when missing; the data lives in ".buffer.ser"
        // inside it.
        file.mkdirs();

        // Create the storage file if it does not yet exist
        bufferFile = new File(file.getAbsolutePath() + File.separator + ".buffer.ser");
        if (!bufferFile.exists()) {
            bufferFile.createNewFile();
            // A new file gets an object stream header with no items, so the read below ends at end
            // of file and leaves the buffer empty.
            writeBuffer();
        }

        // Read buffer contents from file
        readBuffer();
    }

    public int size() {
        return buffer.size();
    }

    /**
     * Drop first item from buffer. If the current first item is not equal to the given one, don't drop it. Assumes to be inside synchronized block.
     *
     * @param maybe
     * @return
     */
    private Object dropFirst(Object maybe) {
        synchronized (buffer) {
            if (buffer.size() > 0) {
                if (maybe == null) {
                    return buffer.remove(0);
                } else if (comparator == null ? buffer.get(0).equals(maybe) : comparator.compare(buffer.get(0), maybe) == 0) {
                    return buffer.remove(0);
                } else {
                    return null;
                }
            }
            return null;
        }
    }


    private Object dropFirst() {
        return dropFirst(null);
    }


    /**
     * Drop last item from buffer. Assumes to be inside synchronized block.
     *
     * @return
     */
    private Object dropLast() {
        synchronized (buffer) {
            return buffer.remove(buffer.size() - 1);
        }
    }


    /**
     * Append a new item to the tail of the list. Assumes to be within synchronized block.
     *
     * @param param
     */
    private void appendTail(Object param) {
        synchronized (buffer) {
            buffer.add(param);
        }
    }


    /**
     * Check if the given item is last in the buffer. Assumes to be within synchronized block.
     *
     * @param param
     */
    private boolean isLast(Object param) {

        // Without a comparator an equal tail is never replaced, so duplicates pile up.
        if (this.comparator == null) return false;

        synchronized (buffer) {
            if (buffer.size() > 0) {
                if (comparator.compare(buffer.get(buffer.size() - 1), param) == 0) {
                    return true;
                }
            }
            return false;
        }


    }


    /**
     * Put an item to the tail of the buffer
     */
    public synchronized boolean push(Object param) {

        if (param == null) {
            throw new NullPointerException("parameter may not be null");
        }

        // The buffer lock is reentrant, so the private helpers can take it again inside this
        // block.
        synchronized (buffer) {

            // if param is already equal to last item, remove last
            if (isLast(param)) dropLast();

            // Cut head to the size of allowed size. if more than one element needs removing, comparison is ignored
            while (buffer.size() >= size && !buffer.isEmpty()) {
                dropFirst(); // Remove first element as it would exceed the buffer
            }

            appendTail(param); // Add param to the tail

            // Every change rewrites the whole file, because the output stream truncates it.
            writeBuffer();

            return true;
        }
    }

    /**
     * Return the first value available in this buffer and remove it
     *
     * @return
     */
    public synchronized Object pop() {
        return pop(null);
    }


    /**
     * Pop item if given one is equal to first
     *
     * @param param
     * @return
     */
    public synchronized Object pop(Object param) {

        synchronized (buffer) {

            if (buffer.size() > 0) {
                // Returns null and leaves the file untouched when the head does not match param.
                // An empty buffer throws instead.
                Object result = dropFirst(param);
                if (result != null) writeBuffer();
                return result;
            }

            throw new NoSuchElementException();
        }
    }


    /**
     * Do not remove first element, but return item
     *
     * @return
     */
    public synchronized Object peek() {
        if (buffer.size() > 0) return buffer.get(0);
        else throw new NoSuchElementException();
    }


    /**
     * Writes the recent buffer into the persistence file
     */
    protected void writeBuffer() {

        try {

            synchronized (buffer) {
                // open stream
                FileOutputStream fileStream = new FileOutputStream(bufferFile);
                try {
                    ObjectOutputStream stream = new ObjectOutputStream(fileStream);

                    // Items are written one after another with no count. Each must be serializable, or
                    // the file keeps only the items before the failing one.
                    for (Object id : buffer) {
                        stream.writeObject(id);
                    }

                    // flush & close stream
                    stream.flush();
                    stream.close();
                } finally {
                    fileStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Read the persistence file into the recent buffer
     */
    protected void readBuffer() {

        if (!bufferFile.exists()) return;

        synchronized (buffer) {

            // Clear current buffer
            buffer.clear();

            // open stream
            ObjectInputStream stream = null;

            try {
                stream = new ObjectInputStream(new FileInputStream(bufferFile));
                Object id;

                // read from stream
                // (this will raise EOFException...!)
                while ((id = stream.readObject()) != null) {
                    buffer.add(id);
                }
            } catch (EOFException e) {
                // end of stored items reached
            } catch (Exception e) {
                // After any other error the buffer keeps the items read so far.
                e.printStackTrace();
            } finally {

                // close stream
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
