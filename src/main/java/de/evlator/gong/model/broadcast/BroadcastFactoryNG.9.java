package de.evlator.gong.model.broadcast;
import android.os.Parcel;
import android.util.SparseArray;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.ShortSparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Caches the channels of each day, loaded from one file per day under aRootPath, and reuses one
 * read buffer and one channel array across loads.
 */
public class BroadcastFactoryNG {
    SparseArray<DayBroadcastChannelNG> aDataByDay;
    private byte[] aBuffer;
    private BroadcastChannelNG[] aChannels;

    private File aRootPath;

    /**
     * Channels of one day, held by soft references so the garbage collector may drop them under
     * memory pressure; a dropped channel must be loaded again.
     */
    static class DayBroadcastChannelNG {
        ShortSparseArray<Reference<BroadcastChannelNG>> data;

        BroadcastChannelNG get(short channelId) {
            if (data == null) return null;
            BroadcastChannelNG value;

            Reference<BroadcastChannelNG> ref = data.get(channelId);

            if (ref != null) {
                value = ref.get();

                if (value != null) {
                    return value;
                }
                else {
                    // The referent was cleared, so the stale entry is dropped and the lookup
                    // reports a miss.
                    data.remove(channelId);
                }
            }

            return null;
        }

        void put(BroadcastChannelNG channel) {
            if (data == null)
                data = new ShortSparseArray<Reference<BroadcastChannelNG>>();
            data.put(channel.channelId, new SoftReference<BroadcastChannelNG>(channel));
        }

        /**
         * Returns null when the channel at this index was cleared, so a caller walking 0..size()
         * must expect gaps.
         */
        BroadcastChannelNG getAt(int which) {
            if (data == null) return null;

            return get(data.keyAt(which));
        }

        int size() {
            return(data != null) ? data.size() : 0;
        }
    }

    {
        aDataByDay = new SparseArray<DayBroadcastChannelNG>();
        aBuffer = Helper.EMPTY_BYTE_ARRAY;
        aChannels = BroadcastChannelNG.EMPTY;
    }

    /**
     * Loads the stored channels of the given day. With a channelCount of 0 every stored channel
     * is loaded, otherwise only those listed in the first channelCount entries of channelIds.
     * A broken or empty file is deleted.
     */
    private boolean load(int day, short[] channelIds, int channelCount) {
        // Day files are named by the day in base 36, e.g. day 1000 becomes "rs".
        File file = new File(aRootPath, Integer.toString(day, 36));
        boolean synchronize = false;
        int loadedCount = 0;

        if (!file.exists()) {
            return false;
        }

        long totalSize = file.length();

        if (totalSize > 0) {
            // With a channelCount of 0 the array grows per loaded channel instead.
            aChannels = Helper.newAlignedIfTooSmall(aChannels, channelCount);
            // At least four bytes are needed for each channel header.
            aBuffer = Helper.newAlignedIfTooSmall(aBuffer, 4);

            DayBroadcastChannelNG dayBroadcastChannels = null;
            Parcel parcel = Parcel.obtain();
            int broadcastCount;
            int chunkSize;
            int offset;
            int size;
            int idSize;
            int idLength;
            int idWidthFlag;
            int idOffset;
            int bytesWritten;
            int header;
            int index;
            short channelId;
            Inflater inflater;

            try {
                FileInputStream stream = new FileInputStream(file);

                try {
                    // Stops on a broken file, when the file is used up, or once every requested
                    // channel is loaded.
                    while (!synchronize && (totalSize > 0) && ((channelCount == 0) || (loadedCount < channelCount))) {
                        if (stream.read(aBuffer, 0, 4) != 4) {
                            synchronize = true;
                            continue;
                        }

                        totalSize -= 4;
                        parcel.setDataPosition(0);
                        parcel.unmarshall(aBuffer, 0, 4);
                        parcel.setDataPosition(0);
                        header = parcel.readInt();

                        // upper 16 bits hold the channelId
                        channelId = (short)((header & 0xFFFF0000) >> 16);

                        // bit 14 selects 8 byte ids instead of 4 byte ids
                        idWidthFlag = (header >> 11) & 8;

                        // lower 11 bits hold the broadcast count
                        broadcastCount = header & 0x000007FF;

                        index = 0;
                        while ((index < channelCount) && (channelIds[index] != channelId)) {
                            index++;
                        }

                        // without requested channelIds every channel is loaded
                        if ((index < channelCount) || (channelCount == 0)) {
                            // A channel without broadcasts has no size words or data behind its
                            // header.
                            if (broadcastCount <= 0) {
                                BroadcastChannelNG channel = new BroadcastChannelNG(channelId, false);

                                if (dayBroadcastChannels == null) {
                                    dayBroadcastChannels = aDataByDay.get(day);

                                    if (dayBroadcastChannels == null) {
                                        dayBroadcastChannels = new DayBroadcastChannelNG();
                                        aDataByDay.put(day, dayBroadcastChannels);
                                    }
                                }

                                dayBroadcastChannels.put(channel);
                                if (channelCount == 0) {
                                    aChannels = Helper.growAligned(aChannels, loadedCount + 1);
                                }
                                aChannels[loadedCount++] = channel;

                                continue;
                            }

                            if (stream.read(aBuffer, 0, 8) != 8) {
                                continue;
                            }

                            // The flag is either 0 or 8, since the shift moves bit 14 to bit 3.
                            idSize = (idWidthFlag < 4) ? 4 : 8;
                            totalSize -= 8;
                            parcel.setDataPosition(0);
                            parcel.unmarshall(aBuffer, 0, 8);
                            parcel.setDataPosition(0);

                            chunkSize = parcel.readInt();
                            size = parcel.readInt();
                            // The raw chunk and the inflated data are kept side by side, e.g. a
                            // chunk of 100 bytes and 400 inflated bytes need 500 bytes.
                            aBuffer = Helper.newAlignedIfTooSmall(aBuffer, chunkSize + size);

                            stream.read(aBuffer, 0, chunkSize);

                            totalSize -= chunkSize;
                            // The data is raw deflate without a zlib header, hence nowrap.
                            inflater = new Inflater(true);
                            idLength = idSize * broadcastCount;

                            // the ids are stored uncompressed in front of the deflated broadcast data,
                            // which is inflated behind the read chunk
                            try {
                                inflater.setInput(aBuffer, idLength, chunkSize - idLength);

                                bytesWritten = chunkSize;

                                // Inflates until size bytes sit behind the chunk.
                                while (!inflater.finished() && (bytesWritten != size + chunkSize)) {
                                    offset = inflater.inflate(aBuffer, bytesWritten, size + chunkSize - bytesWritten);

                                    bytesWritten += offset;

                                    // No progress means the input ran out before size bytes were
                                    // produced; the file is then treated as broken.
                                    if (offset <= 0) {
                                        synchronize = true;
                                        break;
                                    }
                                }
                            }
                            catch (final DataFormatException ex) {
                                Log.e(this, ex);
                                synchronize = true;
                            }
                            finally {
                                inflater.end();
                            }

                            if (!synchronize) {
                                // Moves the inflated data right behind the id block, so the parcel
                                // holds ids followed by broadcast data. With 10 four byte ids it
                                // starts at offset 40.
                                System.arraycopy(aBuffer, chunkSize, aBuffer, idLength, size);
                                parcel.setDataPosition(0);
                                parcel.unmarshall(aBuffer, 0, size + idLength);
                                parcel.setDataPosition(0);
                                idOffset = 0;

                                BroadcastNG[] broadcasts = new BroadcastNG[broadcastCount];

                                // Broadcast data starts after the id block.
                                parcel.setDataPosition(idLength);

                                // Read broadcast data into BroadcastNG, the id is taken from the id block
                                for (int i = 0; i < broadcastCount; i++) {
                                    BroadcastNG broadcast = new BroadcastNG(parcel, day);
                                    // The broadcast position is kept while the matching id is read
                                    // from the front, then restored.
                                    final int pos = parcel.dataPosition();

                                    parcel.setDataPosition(idOffset);
                                    if (idSize == 4) {
                                        broadcast.id = parcel.readInt();
                                    }
                                    else {
                                        broadcast.id = parcel.readLong();
                                    }
                                    parcel.setDataPosition(pos);
                                    broadcasts[i] = map(broadcast);

                                    idOffset += idSize;
                                }

                                BroadcastChannelNG channel = new BroadcastChannelNG(channelId, false);
                                channel.broadcasts = broadcasts;

                                if (dayBroadcastChannels == null) {
                                    dayBroadcastChannels = aDataByDay.get(day);

                                    if (dayBroadcastChannels == null) {
                                        dayBroadcastChannels = new DayBroadcastChannelNG();
                                        aDataByDay.put(day, dayBroadcastChannels);
                                    }
                                }

                                dayBroadcastChannels.put(channel);
                                if (channelCount == 0) {
                                    aChannels = Helper.growAligned(aChannels, loadedCount + 1);
                                }
                                aChannels[loadedCount++] = channel;
                            }
                        }
                        else {
                            // skip chunk, the second size word is skipped along with the data
                            if (broadcastCount > 0) {
                                if (stream.read(aBuffer, 0, 4) != 4) {
                                    synchronize = true;
                                    break;
                                }

                                parcel.setDataPosition(0);
                                parcel.unmarshall(aBuffer, 0, 4);
                                parcel.setDataPosition(0);

                                // The extra 4 skips the inflated size word stored before the
                                // chunk, e.g. a chunk of 100 skips 104 bytes and totalSize drops
                                // by 108 with the word just read.
                                chunkSize = parcel.readInt() + 4;

                                stream.skip(chunkSize);
                                totalSize -= chunkSize + 4;
                            }
                        }
                    }
                }
                finally {
                    stream.close();
                }
            }
            catch (final IOException ex) {
                Log.e(this, ex);
                synchronize = true;
            }
            finally {
                parcel.recycle();
            }
        }
        else {
            synchronize = true;
        }

        // An empty file, a read error or a failed inflate deletes the file, so the day is stored
        // anew.
        if (synchronize) {
            file.delete();
        }

        // True only if at least one channel was loaded.
        return(loadedCount != 0);
    }

    private void save(final int day, final BroadcastChannelNG channel) {
        // Sparse channels are never written.
        if (!channel.sparse) {
            save(day, channel.channelId, channel.broadcasts, channel.genres);
        }
    }

}
