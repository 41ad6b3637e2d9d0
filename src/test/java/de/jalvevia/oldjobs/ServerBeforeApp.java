package de.jalvevia.oldjobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import de.jalvevia.start.AppHost;
import server.TvServer;

/**
 * The old job tests whose app asks the server as its process starts (the application asks for the
 * cinema data then): the server is up before the class's first app starts, as the app's server is,
 * and stops after the class.
 */
abstract class ServerBeforeApp {
	private static TvServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
	}
}
