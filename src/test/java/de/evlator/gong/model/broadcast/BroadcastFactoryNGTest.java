package de.evlator.gong.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** The old generation's program loading: rows come from the EPG server once, then from the caches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastFactoryNGTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void programByStationIsLoadedThenServedFromTheCaches() throws Exception {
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
		} finally {
			server.stop();
		}

		// server gone: the day is answered from memory, then from the files of the day cache
		assertEquals(2, BroadcastDataNG.obtainProgramByStation(now, true, ids).done);
		factory.aDataByDay.clear();
		final BroadcastDataNG again = BroadcastDataNG.obtainProgramByStation(now, true, ids);
		factory.enqueue(again);
		awaitDone(again);
		assertEquals(2, again.done);
		assertNotNull(again.rows[1]);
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
