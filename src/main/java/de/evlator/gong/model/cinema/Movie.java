package de.evlator.gong.model.cinema;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dieses Objekt verkörpert einen Film.
 */
public class Movie
{
	public static final long NO_ID = 0;

	private static long sUniqueId;
	private static ReentrantLock sLock = new ReentrantLock();

	protected static final String PROP_TITLE = "title";
	protected static final String PROP_SUB_TITLE = "subTitle";
	protected static final String PROP_COUNTRY = "country";
	protected static final String PROP_EPISODE = "episode";
	protected static final String PROP_EPISODE_COUNT = "episodeCnt";
	protected static final String PROP_SEASON = "season";
	protected static final String PROP_APA_ID = "apaId";
	protected static final String PROP_YEAR = "year";
	protected static final String PROP_GENRE_ID = "genreId";
	protected static final String PROP_GENRE_TYPE_ID = "genreTypeId";
	protected static final String PROP_RATING = "rating";
	protected static final String PROP_IMAGE = "pic";
	protected static final String PROP_IS_3D = "is3D";
	protected static final String PROP_IS_OV = "isOV";
	private static final String PROP_POSTER = "poster";
	private static final String PROP_AGE_RATING = "ageRating";
	private static final String PROP_DIRECTORS = "directors";
	private static final String PROP_ACTORS = "actors";
	private static final String PROP_ORIGINAL_TITLE = "originalTitle";
	private static final String PROP_DESCRIPTION = "text";
	private static final String PROP_RATING_LEVEL = "ratingLevel";
	private static final String PROP_RATING_FUN = "ratingFun";
	private static final String PROP_RATING_THRILL = "ratingThrill";
	private static final String PROP_RATING_ACTION = "ratingAction";
	private static final String PROP_RATING_EROTIC = "ratingErotic";
	private static final String PROP_IS_TIP = "isTip";
	private static final String PROP_IS_NEW = "isNew";
	private static final String PROP_START_AT = "start";
	private static final String PROP_IMAGES = "images";
	private static final String PROP_VERSIONS = "versions";
	public static final String PROP_ID = "id";

	public final long id;
	public int genreId, genreTypeId, rating, year, episode, season;
	public String title, subTitle, country, apaId, description, originalTitle, directors, actors;
	public int ratingLevel, ratingFun, ratingThrill, ratingAction, ratingErotic, episodeCount, ageRating;
	public boolean isTip, isNew, is3D, isOV;
	public String startAt;
	private String[] images;
	public Version[] versions;

	protected String image;
	private String poster; // muss über Methode aufgerufen werden wg. prefix.

	/**
	 * Konstruktor der Klasse.
	 *
	 * @param json mit den Daten
	 *
	 * @throws JSONException
	 */
	protected Movie(@NonNull JSONObject json) throws JSONException
	{
		// Movie kann einzigartig identifiziert werden
		id = JSONUtils.toLong(json, PROP_ID);

		// Absent numeric fields default to -1, except the rating fields, which default to 0.
		// Callers test with > 0, as getEpisodeString does.
		genreId = json.optInt(PROP_GENRE_ID, -1);
		genreTypeId = json.optInt(PROP_GENRE_TYPE_ID, -1);
		rating = json.optInt(PROP_RATING, 0);
		year = json.optInt(PROP_YEAR, -1);
		title = JSONUtils.optString(json, PROP_TITLE);
		subTitle = JSONUtils.optString(json, PROP_SUB_TITLE);
		image = JSONUtils.optString(json, PROP_IMAGE);
		country = JSONUtils.optString(json, PROP_COUNTRY);
		season = json.optInt(PROP_SEASON, -1);
		episode = json.optInt(PROP_EPISODE, -1);
		isTip = json.optBoolean(PROP_IS_TIP, false);
		isNew = json.optBoolean(PROP_IS_NEW, false);
		isOV = json.optBoolean(PROP_IS_OV, false);
		is3D = json.optBoolean(PROP_IS_3D, false);
		startAt = JSONUtils.optString(json, PROP_START_AT);
		description = JSONUtils.optString(json, PROP_DESCRIPTION);
		originalTitle = JSONUtils.optString(json, PROP_ORIGINAL_TITLE);
		directors = JSONUtils.optString(json, PROP_DIRECTORS);
		actors = JSONUtils.optString(json, PROP_ACTORS);
		ratingLevel = json.optInt(PROP_RATING_LEVEL, 0);
		ratingFun = json.optInt(PROP_RATING_FUN, 0);
		ratingThrill = json.optInt(PROP_RATING_THRILL, 0);
		ratingAction = json.optInt(PROP_RATING_ACTION, 0);
		ratingErotic = json.optInt(PROP_RATING_EROTIC, 0);
		episodeCount = json.optInt(PROP_EPISODE_COUNT, -1);
		ageRating = json.optInt(PROP_AGE_RATING, -1);
		apaId = JSONUtils.optString(json, PROP_APA_ID);

		poster = JSONUtils.optString(json, PROP_POSTER);

		final JSONArray arrayImages = json.optJSONArray(PROP_IMAGES);
		if (arrayImages != null && arrayImages.length() > 0)
		{
			String[] result = new String[arrayImages.length()];
			String current;
			int count = 0;
			// Entries that give null are skipped and the rest are packed to the front. For
			// example, 5 entries with 2 nulls yield an array of 3.
			for (int iIndex = 0; iIndex < result.length; iIndex++)
			{
				current = JSONUtils.optString(arrayImages, iIndex);
				if (current != null)
				{
					result[count] = current;
					count++;
				}
			}

			// With no usable entry, the shared empty array is used, so images is never null after
			// construction.
			if (count == 0)
				result = Helper.EMPTY_STRING_ARRAY;
			else if (count != result.length)
			{
				final String[] tmp = new String[count];
				System.arraycopy(result, 0, tmp, 0, count);
				result = tmp;
			}

			images = result;
		}
		else
			images = Helper.EMPTY_STRING_ARRAY;

		final JSONArray arrayVersions = json.optJSONArray(PROP_VERSIONS);
		if (arrayVersions != null && arrayVersions.length() > 0)
		{
			Version[] result = new Version[arrayVersions.length()];
			Version current;
			int count = 0;
			for (int iIndex = 0; iIndex < result.length; iIndex++)
			{
				current = Version.fromJson(arrayVersions.optJSONObject(iIndex));
				if (current != null)
				{
					result[count] = current;
					count++;
				}
			}

			// versions likewise ends up as Version.EMPTY, never null, when no entry parses.
			if (count == 0)
				result = Version.EMPTY;
			else if (count != result.length)
			{
				final Version[] tmp = new Version[count];
				System.arraycopy(result, 0, tmp, 0, count);
				result = tmp;
			}

			versions = result;
		}
		else
			versions = Version.EMPTY;
	}

	/**
	 * Erzeugt ein Movie Objekt entsprechend des übergebenen JSON-Objektes.
	 *
	 * @param json mit den Initialisierung-Daten
	 *
	 * @return {@link Movie}
	 */
	@Nullable
	public static Movie fromJson(@Nullable JSONObject json)
	{
		if (json == null)
			return null;

		try
		{
			// A JSONException from the constructor is turned into null, so callers get either a
			// complete Movie or nothing.
			return new Movie(json);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Liefert die Url zum Laden eines Bildes für dieses Objekt.
	 *
	 * @param path der Bildinformation im JSON
	 *
	 * @return null oder String
	 */
	private static String getImageUrl(String path)
	{
		if (Helper.ensureValidString(path))
		{
			// Absolute http or https URLs are returned unchanged and need no image server.
			if (path.startsWith("http://") || path.startsWith("https://"))
				return path;

			// Without a configured image server, relative paths yield null.
			if (CinemaOverseer.sImageServer != null)
			{
				// appendEncodedPath adds the slash itself, so a leading one is taken off.
				if (path.startsWith("/"))
					path = path.substring(1);

				// appendEncodedPath does not escape the path, so relative paths must already be
				// URL-encoded.
				return Uri.parse(CinemaOverseer.sImageServer).buildUpon().appendEncodedPath(path).toString();
			}
		}

		return null;
	}

	@Override
	public boolean equals(Object O)
	{
		if (O == this)
			return true;

		if (O instanceof Movie)
		{
			final Movie tmp = (Movie) O;

			// Movie equality covers every parsed field, including the image and version arrays
			// element by element. The cached aTmpLocs is not compared.
			return tmp.id == this.id &&
					tmp.genreId == this.genreId &&
					tmp.genreTypeId == this.genreTypeId &&
					tmp.rating == this.rating &&
					tmp.year == this.year &&
					tmp.episode == this.episode &&
					tmp.season == this.season &&
					tmp.isTip == this.isTip &&
					tmp.isNew == this.isNew &&
					tmp.isOV == this.isOV &&
					tmp.is3D == this.is3D &&
					tmp.ratingLevel == this.ratingLevel &&
					tmp.ratingFun == this.ratingFun &&
					tmp.ratingThrill == this.ratingThrill &&
					tmp.ratingAction == this.ratingAction &&
					tmp.ratingErotic == this.ratingErotic &&
					tmp.episodeCount == this.episodeCount &&
					tmp.ageRating == this.ageRating &&
					TextUtils.equals(tmp.title, this.title) &&
					TextUtils.equals(tmp.subTitle, this.subTitle) &&
					TextUtils.equals(tmp.country, this.country) &&
					TextUtils.equals(tmp.apaId, this.apaId) &&
					TextUtils.equals(tmp.description, this.description) &&
					TextUtils.equals(tmp.originalTitle, this.originalTitle) &&
					TextUtils.equals(tmp.directors, this.directors) &&
					TextUtils.equals(tmp.actors, this.actors) &&
					TextUtils.equals(tmp.image, this.image) &&
					TextUtils.equals(tmp.startAt, this.startAt) &&
					TextUtils.equals(tmp.poster, this.poster) &&
					Arrays.equals(tmp.images, this.images) &&
					Arrays.equals(tmp.versions, this.versions);
		}

		return false;
	}

	/**
	 * Liefert die Url zur Poster Image.
	 */
	public String getPosterUrl()
	{
		return getImageUrl(poster);
	}

	/**
	 * Liefert die Url zur Kleinen Image.
	 */
	public String getImageUrl()
	{
		return getImageUrl(image);
	}

	/**
	 * Liefert die Anzahl der Bildinformationen, die irgendwie verwendet werden können.
	 */
	public int getImageCount()
	{
		return images.length;
	}

	/**
	 * Liefert die index-te Bildinformation für die Imageurl.
	 *
	 * @param nIndex des Bildes
	 *
	 * @return String
	 */
	public String getImageUrl(@IntRange(from = 0) int nIndex)
	{
		// nIndex must lie below getImageCount(). Larger values throw
		// ArrayIndexOutOfBoundsException.
		return getImageUrl(images[nIndex]);
	}

	/**
	 * Liefert einen String, der beschreibt, in welcher staffel und folge der Film ist.
	 * Ist nicht unbedingt bei allen Filmen gefuellt.
	 *
	 * @return String oder null. z.B. "Folge Y/Z | Staffel X"
	 */
	@Nullable
	public String getEpisodeString()
	{
		// Without a positive episode there is no string at all, even when a season is set. For
		// example, episode 3, episodeCount 10 and season 2 give "Folge 3/10 | Staffel 2". A count
		// or season of 0 or less is left out.
		if (this.episode > 0)
		{
			final StringBuilder sb = new StringBuilder("Folge ");
			sb.append(this.episode);

			if (episodeCount > 0)
			{
				sb.append('/');
				sb.append(episodeCount);
			}

			if (this.season > 0)
			{
				if (sb.length() > 0)
					sb.append(" | ");

				sb.append("Staffel ");
				sb.append(this.season);
			}
			return sb.toString();
		}

		return null;
	}

	/**
	 * Prüft, ob der Kinostart des Films in der Zukunft liegt.
	 *
	 * @param context Context
	 *
	 * @return true, wenn der Release nun in Zukunft ist.
	 */
	public boolean isReleaseInFuture(@NonNull Context context)
	{
		if (!TextUtils.isEmpty(startAt))
		{
			Date current = null;
			try
			{
				final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				current = formatter.parse(startAt);
				// Filter out invalid days
				if (!startAt.equals(formatter.format(current)))
					current = null;
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			if (current != null)
			{
				final Calendar cal = Calendar.getInstance();
				cal.setTime(current);
				// The parsed date is midnight local time at the start of the release day. From
				// that moment on, including the whole release day itself, this returns false.
				return System.currentTimeMillis() < cal.getTimeInMillis();
			}
		}

		return false;
	}

	/**
	 * Liefert einen String, wann der Film im Kino startet.
	 */
	@Nullable
	public String getStartAtString()
	{
		if (!TextUtils.isEmpty(startAt))
		{
			Date current = null;
			try
			{
				final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				current = formatter.parse(startAt);
				// Filter out invalid days
				if (!startAt.equals(formatter.format(current)))
					current = null;
			}
			catch (ParseException e)
			{
                e.printStackTrace();
			}

			if (current != null)
			{
				// A start of yyyy-MM-dd becomes "Ab dd.MM. im Kino", with the year dropped. Zero
				// padding is kept as given.
				final String[] parts = startAt.split("-");
				if (parts.length == 3)
					return "Ab " + parts[2] + "." + parts[1] + ". im Kino";
			}
		}

		return null;
	}

	/**
	 * Prüft, ob eine der Versionen Spielzeiten enthält.
	 *
	 * @return boolean true if Playtimes are set.
	 */
	public boolean hasPlayTimes()
	{
		if (versions != null && versions.length > 0) for (final Version current : versions)
		{
			if (current.playTimes != null && current.playTimes.length > 0)
				return true;
		}
		return false;
	}

	/**
	 * Liefert die Spielzeiten gruppiert nach Orten, Kinos und Tagen.
	 *
	 * @return Loc[]
	 */
	@Nullable
	public Loc[] getPlayTimes()
	{
		// The result is built once and kept in aTmpLocs, so later changes to versions or to the
		// theater data are not reflected. When there are no play times, nothing is cached and null
		// is returned on every call.
		if (aTmpLocs == null && hasPlayTimes() && versions != null && versions.length > 0)
		{
			// Dazu muss die tmp-Klasse mit den gespeicherten Daten befuellt werden
			final ArrayList<Loc> aTmpLocs = new ArrayList<>();
			final ArrayList<Cin> aTmpCins = new ArrayList<>();
			final ArrayList<Play> aTmpPlays = new ArrayList<>();
			final ArrayList<Showing> aTmpShows = new ArrayList<>();

			Theater theater;
			Play play;
			Cin cin;
			Loc loc;
			Region region;
			Location location;
			Showing showing;

			for (final Version version : versions)
			{
				if (version.playTimes == null || version.playTimes.length == 0)
					continue;

				for (final Version.PlayTime pt : version.playTimes)
				{
					// Theater besorgen
					theater = CinemaOverseer.getTheaterById(pt.theaterId);
					if (theater == null)
						//Theater nicht gefunden! Skippen
						continue;

					// Region finden
					location = CinemaOverseer.getLocationByZip(theater.zip);
					if (location != null)
						region = CinemaOverseer.getRegionById(location.getRegionId());
					else
						region = null;

					// strings passen nicht! Muss auf IDs basieren!!
					loc = Loc.getOrCreateLoc(aTmpLocs, location);

					cin = Cin.getOrCreateCin(aTmpCins, theater);
					// The Loc name and each of its location ids, as decimal text, become tags, so
					// hasSearchString matches a place name or id.
					cin.addTagsFromLoc(loc); // Tags aktualisieren
					if (region != null)
						cin.addTag(region.aName); // Region als Tag benutzen

					// Playtimes für Filter ermöglichen
					if (!TextUtils.isEmpty(pt.dateTime))
					{
						// A Play is only created here when pt.dateTime is non-empty. Theaters
						// whose play times all lack a time still get a Cin in aTmpCins, but that
						// Cin is never added to a Loc.
						play = Play.getOrCreatePlay(aTmpPlays, pt);
						showing = Showing.createInstance(pt.dateTime, version.is3D, version.isOV);
						// Es gibt keine identischen Zeiten (je Kino und Tag)
						if (!Showing.hasShowing(play.shows, showing))
						{
							aTmpShows.add(showing);

							play.addShowing(showing);
							cin.addPlay(play);
							loc.addCin(cin);
						}
					}
				}
			}

			// am Ende müssen die Listen noch nach Namen sortiert werden.
			Collections.sort(aTmpLocs, new LocComparator());

			this.aTmpLocs = aTmpLocs.toArray(new Loc[aTmpLocs.size()]);
		}
		return this.aTmpLocs;
	}

	/**
	 * Loc, Cin and Play all draw their ids from this one counter, so ids are unique across the
	 * three types within the process. The lock makes read and increment a single step between
	 * threads. The post-increment returns the value before the increment, so the first id is 0.
	 */
	static long getNextUniqueId()
	{
		try
		{
			sLock.lock();
			return sUniqueId++;
		}
		finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Reales, aufbereitetes Datenobjekt mit eigenen Id und weniger verknüpften Daten.
	 */
	public static class Loc
	{
		public final long id;
		public String name;
		@NonNull
		ArrayList<Integer> locationIds;
		@NonNull
		public ArrayList<Cin> theaters, tmpFilteredTheaters;
		public static final Loc[] EMPTY = new Loc[0];

		private Loc(long id)
		{
			locationIds = new ArrayList<>();
			theaters = new ArrayList<>();
			tmpFilteredTheaters = new ArrayList<>();
			this.id = id;
		}

		/**
		 * Erstellt ein neues Objekt mit eigner Id und leeren Listen.
		 *
		 * @param loc
		 *
		 * @return Loc
		 */
		static Loc createInstance(@NonNull Location loc)
		{
			final Loc result = new Loc(getNextUniqueId());
			result.name = loc.aName;
			result.addLocation(loc.getId());
			return result;
		}

		/**
		 * Erstellt ein neues Objekt mit eigner Id und leeren Listen.
		 *
		 * @param locName
		 * @param locId
		 *
		 * @return Loc
		 */
		static Loc createInstance(@NonNull String locName, int locId)
		{
			final Loc result = new Loc(getNextUniqueId());
			result.name = locName;
			result.addLocation(locId);
			return result;
		}

		/**
		 * Erstellt ein Objekt, sofern nicht schon eins vorhanden ist.
		 *
		 * @param list
		 * @param location
		 *
		 * @return Loc
		 */
		static Loc getOrCreateLoc(@NonNull ArrayList<Loc> list, @Nullable Location location)
		{
			final String locName = location == null || location.aName == null ? "" : location.aName;
			// -9999 is the id used for a missing location, so every theater without a location
			// maps to the same Loc.
			final int locationId = location == null ? -9999 : location.aId;

			for (final Loc current : list)
			{
				if (current.hasLocationId(locationId))
					return current;
			}

			final Loc result = createInstance(locName, locationId);
			// Wenn Location-Objekt vorhanden ist, dann gibts weitere Zuordnungen
			if (location != null)
			{
				// Every location id with the same region and name is attached to the new Loc.
				// Theaters in any of these locations are later grouped under this one entry.
				final Integer[] locIds = CinemaOverseer.getLocationIdsByRegionAndName(location.getRegionId(), location.aName);
				for (final Integer current : locIds)
					result.addLocation(current);
			}

			list.add(result);

			return result;
		}

		/**
		 * Eintragen einer Zuordnung zu Location.
		 *
		 * @param locId
		 */
		void addLocation(int locId)
		{
			// Each location id is stored at most once.
			if (!this.locationIds.contains(locId))
				this.locationIds.add(locId);
		}

		/**
		 * Eintrages einer Cin.
		 *
		 * @param theater
		 */
		void addCin(@NonNull Cin theater)
		{
			if (!this.theaters.contains(theater))
				this.theaters.add(theater);
		}

		boolean hasLocationId(int locId)
		{
			for (final Integer id : locationIds)
			{
				if (id == locId)
					return true;
			}
			return false;
		}
	}

	/**
	 * Reales, aufbereitetes Datenobjekt mit eigenen Id und weniger verknüpften Daten.
	 */
	public static class Cin
	{
		public final long id;
		String location, address, name;
		long theaterId;
		@NonNull
		ArrayList<String> tags;
		@NonNull
		public ArrayList<Play> plays, tmpFilteredPlays;

		private Cin(long id)
		{
			this.id = id;
			tags = new ArrayList<>();
			plays = new ArrayList<>();
			tmpFilteredPlays = new ArrayList<>();
		}

		/**
		 * Erstellt ein neues Objekt mit eigner Id und den Tags des Theaters.
		 *
		 * @param theater
		 */
		static Cin createInstance(@NonNull Theater theater)
		{
			final Cin result = new Cin(getNextUniqueId());
			result.name = theater.name;
			result.address = theater.address;
			result.theaterId = theater.id;
			result.location = theater.zip;

			// Name, address and zip become search tags. Empty or null values are skipped by
			// addTag.
			result.addTag(theater.name);
			result.addTag(theater.address);
			result.addTag(theater.zip);

			return result;
		}

		public long getTheaterId()
		{
			return theaterId;
		}

		/**
		 * Bestuecken der eigenen Tags mit den eigenen im Loc
		 *
		 * @param theater
		 */
		void addTagsFromLoc(@NonNull Loc theater)
		{
			this.addTag(theater.name);
			for (final Integer lId : theater.locationIds)
				this.addTag(String.valueOf(lId));
		}

		/**
		 * Eintrag eines neuen Tags.
		 *
		 * @param tag
		 */
		void addTag(@Nullable String tag)
		{
			// Tags are kept without empties or duplicates. Duplicates are detected by exact,
			// case-sensitive equality.
			if (TextUtils.isEmpty(tag))
				return;

			if (!this.tags.contains(tag))
				this.tags.add(tag);
		}

		/**
		 * Hinzufügen einer Play.
		 *
		 * @param play
		 */
		void addPlay(@NonNull Play play)
		{
			if (!this.plays.contains(play))
				this.plays.add(play);
		}

		@Override
		public boolean equals(Object O)
		{
			if (super.equals(O) && O instanceof Cin)
			{
				final Cin tmp = (Cin) O;

				return tmp.theaterId == this.theaterId &&
						TextUtils.equals(tmp.name, this.name);
			}

			return false;
		}

		static Cin getOrCreateCin(@NonNull ArrayList<Cin> list, @NonNull Theater theater)
		{
			for (final Cin current : list)
			{
				if (current.theaterId == theater.id)
					return current;
			}

			final Cin result = Cin.createInstance(theater);
			list.add(result);

			return result;
		}

		/**
		 * Liefert den Titel der Cin.
		 *
		 * @return null oder String
		 */
		@Nullable
		public String getTitle()
		{
			final StringBuilder sb = new StringBuilder();

			if (!TextUtils.isEmpty(name))
				sb.append(name);

			if (!TextUtils.isEmpty(address))
			{
				if (sb.length() > 0)
					sb.append(" - ");
				sb.append(address);
			}

			// Returns "name - address", or just the one part that is set, or null when neither is.
			return sb.length() > 0 ? sb.toString() : null;
		}

		/**
		 * Prüft, ob jedes Wort des Suchstrings in einem der Tags {@link Cin#tags} enthalten ist.
		 *
		 * @param searchString der Suchstring
		 */
		public boolean hasSearchString(@Nullable String searchString)
		{
			// An empty or blank search accepts every Cin.
			if (TextUtils.isEmpty(searchString) || searchString.trim().length() == 0)
				return true;

			// Without tags, any non-blank search fails.
			if (tags.size() == 0)
				return false;

			// tokenize entire string:
			final String[] tokenized = searchString.trim().split(" ");
			final boolean[] bVal = new boolean[tokenized.length];
			Arrays.fill(bVal, false);

			tagSearch:
			for (int iIndex = 0; iIndex < tokenized.length; iIndex++)
			{
				for (final String currentTag : tags)
				{
					if (currentTag.toLowerCase(Locale.ENGLISH).contains(tokenized[iIndex].toLowerCase(Locale.ENGLISH)))
					{
						bVal[iIndex] = true;
						continue tagSearch;
					}
				}
			}

			for (boolean val : bVal)
			{
				if (!val)
					return false;
			}

			return true;
		}
	}

	/**
	 * Reales, aufbereitetes Datenobjekt mit eigenen Id und weniger verknüpften Daten.
	 */
	public static class Play
	{
		public final long id;
		String day;
		@NonNull
		public ArrayList<Showing> shows;
		long theaterId;

		private Play(long id)
		{
			shows = new ArrayList<>();
			this.id = id;
		}

		/**
		 * Erstellt ein neues Objekt mit eigner Id und leeren Listen.
		 *
		 * @param day
		 * @param theaterId
		 *
		 * @return Play
		 */
		private static Play createInstance(@NonNull String day, long theaterId)
		{
			final Play play = new Play(getNextUniqueId());
			play.day = day;
			play.theaterId = theaterId;
			return play;
		}

		/**
		 * Erstellt ein Objekt, sofern nicht schon eins vorhanden ist.
		 *
		 * @param list
		 * @param time
		 *
		 * @return Play
		 */
		static Play getOrCreatePlay(@NonNull ArrayList<Play> list, @NonNull Version.PlayTime time)
		{
			Date currentDate = null;
			try
			{
				final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				currentDate = formatter.parse(time.dateTime);
				// Filter out invalid String
				if (!time.dateTime.equals(formatter.format(currentDate)))
					currentDate = null;
			}
			catch (ParseException e)
			{
                e.printStackTrace();
			}

			// The first 10 characters are the yyyy-MM-dd part, so all times of one theater on one
			// day share a Play. Unparsable strings give day "", so they are grouped per theater
			// under an empty day.
			final String day = currentDate != null ? time.dateTime.substring(0, 10) : "";
			for (final Play current : list)
			{
				if (TextUtils.equals(current.day, day) && current.theaterId == time.theaterId)
					return current;
			}

			final Play result = createInstance(day, time.theaterId);

			list.add(result);

			return result;
		}

		@Override
		public boolean equals(Object O)
		{
			if (super.equals(O) && O instanceof Play)
			{
				final Play tmp = (Play) O;

				return TextUtils.equals(tmp.day, this.day) &&
						tmp.theaterId == this.theaterId;
			}

			return false;
		}

		/**
		 * Eintrag {@link Showing}
		 *
		 * @param showing
		 */
		void addShowing(@NonNull Showing showing)
		{
			if (!this.shows.contains(showing))
				this.shows.add(showing);
		}

		/**
		 * Liefert das Datum als String.
		 *
		 * @param context Context
		 *
		 * @return String
		 */
		@NonNull
		public String getDateString(@NonNull Context context)
		{
			if (tmpDate == null)
			{
				// The empty string is stored before parsing, so a day that cannot be parsed is
				// cached as "" and not parsed again.
				tmpDate = "";
				if (!TextUtils.isEmpty(day))
				{
					Date currentDate = null;
					try
					{
						final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
						currentDate = formatter.parse(day);
						// Filter out invalid days
						if (!day.equals(formatter.format(currentDate)))
							currentDate = null;
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}

					// If day is not a plain date, it is retried as a full date-time string.
					if (currentDate == null)
					{
						try
						{
							final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
							currentDate = formatter.parse(day);
							// Filter out invalid days
							if (!day.equals(formatter.format(currentDate)))
								currentDate = null;
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}

					if (currentDate != null)
					{
						final Calendar cal = Calendar.getInstance();
						cal.setTime(currentDate);
						// Milliseconds are converted to seconds because the formatter takes
						// seconds as an int.
						tmpDate = CalendarUtil.formatDaySelectionAllShort(context, (int) (cal.getTimeInMillis() / 1000), null, ',');
					}
				}
			}
			return tmpDate;
		}

		String tmpDate;
	}

	/**
	 * Reales, aufbereitetes Datenobjekt mit eigenen Id und weniger verknüpften Daten.
	 */
	public static class Showing
	{
		public String time; // kompletter String
		public boolean is3D;
		public boolean isOV;
		String tmpTime;

		/**
		 * Erstellt ein neues Objekt.
		 *
		 * @param dateTimeString String
		 * @param is3D           boolean
		 * @param isOV           boolean
		 *
		 * @return Showing
		 */
		static Showing createInstance(String dateTimeString, boolean is3D, boolean isOV)
		{
			final Showing result = new Showing();

			result.time = dateTimeString;
			result.is3D = is3D;
			result.isOV = isOV;

			return result;
		}

		@Override
		public boolean equals(Object O)
		{
			if (O instanceof Showing)
			{
				final Showing tmp = (Showing) O;

				return TextUtils.equals(tmp.time, this.time) &&
						tmp.isOV == this.isOV &&
						tmp.is3D == this.is3D;
			}

			return false;
		}

		static boolean hasShowing(@NonNull ArrayList<Showing> list, @NonNull Showing showing)
		{
			for (final Showing current : list)
			{
				if (current.equals(showing))
					return true;
			}

			return false;
		}

		/**
		 * Liefert die Uhrzeit als formatierten String in Stunden und Minuten.
		 *
		 * @return String
		 */
		@NonNull
		public String getTimeStringFormatted()
		{
			// The formatted time is computed once per Showing and then reused.
			if (tmpTime == null)
			{
				// An unparsable time is cached as "" and returns "" on every later call.
				tmpTime = "";
				if (!TextUtils.isEmpty(time))
				{
					Date currentDate = null;
					try
					{
						final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						currentDate = formatter.parse(time);
						// Filter out invalid String
						if (!time.equals(formatter.format(currentDate)))
							currentDate = null;
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}

					if (currentDate != null)
					{
						final Calendar cal = Calendar.getInstance();
						cal.setTime(currentDate);
						tmpTime = CalendarUtil.formatTimeHoursAndMinutes(cal.getTimeInMillis());
					}
				}
			}

			return tmpTime;
		}

		/**
		 * Liefert die Zeit als String.
		 *
		 * @return String
		 */
		@Nullable
		public String getTime()
		{
			return CinemaOverseer.getTimePartFromString(this.time);
		}

		/**
		 * Liefert das Datum als String.
		 *
		 * @return String
		 */
		@Nullable
		public String getDay()
		{
			return CinemaOverseer.getDayPartFromString(this.time);
		}
	}

	/**
	 * Loc comparator.
	 */
	private class LocComparator implements Comparator<Loc>
	{
		@Override
		public int compare(Loc object1, Loc object2)
		{
			// Locs with an empty or null name sort before all named ones. Named Locs sort by
			// String.compareTo, which is case-sensitive and in UTF-16 code unit order.
			if (TextUtils.isEmpty(object1.name))
				return TextUtils.isEmpty(object2.name) ? 0 : -1;
			if (TextUtils.isEmpty(object2.name))
				return 1;

			return object1.name.compareTo(object2.name);
		}
	}

	// temporär
	private Loc[] aTmpLocs;

	/**
	 * Kleine Datenverkörperung des 'versions'.
	 */
	public static class Version
	{
		private static final String PROP_ID = "movieId";
		private static final String PROP_PLAY_TIMES = "playtimes";

		long movieId;
		boolean is3D, isOV;
		PlayTime[] playTimes;
		static final Version[] EMPTY = new Version[0];

		/**
		 * Wrapperclass für Playtimes
		 */
		public static class PlayTime
		{
			private static final String PROP_DATETIME = "dateTime";
			private static final String PROP_THEATER_ID = "theaterId";

			String dateTime;
			long theaterId;
			static final PlayTime[] EMPTY = new PlayTime[0];

			private PlayTime(@NonNull JSONObject json) throws JSONException
			{
				// getString throws when dateTime is absent. fromJson then returns null and the
				// Version constructor drops this play time.
				dateTime = json.getString(PROP_DATETIME);
				theaterId = JSONUtils.toLong(json, PROP_THEATER_ID);
			}

			/**
			 * Erzeugt das Objekt aus dem JSON.
			 *
			 * @param json JSONObj
			 *
			 * @return PlayTime
			 */
			@Nullable
			public static PlayTime fromJson(@Nullable JSONObject json)
			{
				if (json == null)
					return null;

				try
				{
					return new PlayTime(json);
				}
				catch (JSONException e)
				{
					return null;
				}
			}

			@Override
			public boolean equals(Object O)
			{
				if (O == this)
					return true;

				if (O instanceof PlayTime)
				{
					final PlayTime tmp = (PlayTime) O;

					// Two play times are equal when they have the same theater and the same exact
					// dateTime string.
					return tmp.theaterId == this.theaterId &&
							TextUtils.equals(tmp.dateTime, this.dateTime);
				}

				return false;
			}
		}

		private Version(@NonNull JSONObject json) throws JSONException
		{
			movieId = JSONUtils.toLong(json, PROP_ID);
			isOV = json.optBoolean(PROP_IS_OV, false);
			is3D = json.optBoolean(PROP_IS_3D, false);

			final JSONArray arrayPlayTimes = json.optJSONArray(PROP_PLAY_TIMES);
			if (arrayPlayTimes != null && arrayPlayTimes.length() > 0)
			{
				PlayTime[] result = new PlayTime[arrayPlayTimes.length()];
				PlayTime current;
				int count = 0;
				for (int iIndex = 0; iIndex < result.length; iIndex++)
				{
					current = PlayTime.fromJson(arrayPlayTimes.optJSONObject(iIndex));
					if (current != null)
					{
						result[count] = current;
						count++;
					}
				}

				// playTimes is never null after construction. Unparsable entries are dropped, and
				// none at all gives PlayTime.EMPTY.
				if (count == 0)
					result = PlayTime.EMPTY;
				else if (count != result.length)
				{
					final PlayTime[] tmp = new PlayTime[count];
					System.arraycopy(result, 0, tmp, 0, count);
					result = tmp;
				}

				playTimes = result;
			}
			else
				playTimes = PlayTime.EMPTY;
		}

		/**
		 * Erzeugt das Objekt aus dem JSON.
		 *
		 * @param json JSONObj
		 *
		 * @return Version
		 */
		@Nullable
		static Version fromJson(@Nullable JSONObject json)
		{
			if (json == null)
				return null;

			try
			{
				return new Version(json);
			}
			catch (JSONException e)
			{
				return null;
			}
		}

		@Override
		public boolean equals(Object O)
		{
			if (O == this)
				return true;

			if (O instanceof Version)
			{
				final Version tmp = (Version) O;

				// Versions are equal only when their play times match in the same order.
				return tmp.movieId == this.movieId &&
						tmp.isOV == this.isOV &&
						tmp.is3D == this.is3D &&
						Arrays.equals(tmp.playTimes, this.playTimes);
			}

			return false;
		}
	}
}
