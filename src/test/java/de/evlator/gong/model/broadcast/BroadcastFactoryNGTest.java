package de.evlator.gong.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.OldAppData;
import de.evlator.net.http.HttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.TvServer;

/** The old generation's program loading: rows come from the EPG server once, then from memory;
 * details of one broadcast are fetched in full. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastFactoryNGTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void programByStationIsLoadedThenServedFromMemory() throws Exception {
		final TvServer server = TvServer.start(0);
		final BroadcastFactoryNG factory;
		final short[] ids;
		final int now = (int) (System.currentTimeMillis() / 1000);
		try {
			OldAppData.load(context, server);
			factory = BroadcastFactoryNG.getInstance(context);
			factory.clearCache();
			final Channel[] channels = AbstractSession.getInstance().getChannels();
			ids = new short[] { channels[0].getId(), channels[1].getId() };

			final BroadcastDataNG data = BroadcastDataNG.obtainProgramByStation(now, true, ids);
			factory.enqueue(data);
			awaitDone(data);

			assertEquals(2, data.done);
			for (int r = 0; r < 2; ++r) {
				final BroadcastNG[] broadcasts = data.rows[r].broadcasts;
				assertEquals(ids[r], data.rows[r].channelId);
				assertTrue(broadcasts.length > 0);
				// the row points at the broadcast running now
				final BroadcastNG current = broadcasts[data.rowPositions[r]];
				assertTrue(current.time <= now && now < current.timeEnd);
			}

			// the details of a listed broadcast come in full, from the same worker after the save
			final BroadcastNG listed = data.rows[0].broadcasts[data.rowPositions[0]];
			final BroadcastDataNG details = BroadcastDataNG.obtainFullDetails(listed.id);
			factory.enqueue(details);
			awaitDone(details);
			assertEquals(listed.id, details.broadcast.id);
			assertEquals(0, details.broadcast.flags & 0x4000);
		} finally {
			server.stop();
		}

		// server gone: the day is answered from memory
		assertEquals(2, BroadcastDataNG.obtainProgramByStation(now, true, ids).done);
	}

	/** A one-channel program not loaded yet gives no ids or times to pass on, rather than failing. */
	@Test
	public void programByStationHasNoIdsBeforeItsRowHasLoaded() throws Exception {
		final TvServer server = TvServer.start(0);
		try {
			OldAppData.load(context, server);
			BroadcastFactoryNG.getInstance(context).clearCache();
			final short id = AbstractSession.getInstance().getChannels()[0].getId();

			final BroadcastDataNG data = BroadcastDataNG.obtainProgramByStation((int) (System.currentTimeMillis() / 1000), true, id);

			assertEquals(0, data.getBroadcastIds().length);
			assertEquals(0, data.getTimes().length);
		} finally {
			server.stop();
		}
	}

	private static void awaitDone(BroadcastDataNG data) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!data.requestFinished && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("request finished", data.requestFinished);
	}
}
