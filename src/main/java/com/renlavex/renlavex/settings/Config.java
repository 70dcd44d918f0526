/*
 * Holds the station table and the shared, mutable selection. station indexes STATIONS, and the
 * title and subtitle fields are kept in step with it by RadioService.step.
 */
package com.renlavex.renlavex.settings;

public class Config {

	/** Title, subtitle and stream URL of each station. */
	public static final String[][] STATIONS = {
			{"Renlavex Radio", "Live", "http://localhost:8000/live"},
			{"Renlavex Classic", "Classics", "http://localhost:8000/classic"},
			{"Renlavex News", "News", "http://localhost:8000/news"}
	};

	public static int station = 0;
	public static String PLAYER_TITLE = STATIONS[0][0];
	public static String PLAYER_SUBTITLE = STATIONS[0][1];
	public static boolean PLAYER_PREV_NEXT = true;
}
