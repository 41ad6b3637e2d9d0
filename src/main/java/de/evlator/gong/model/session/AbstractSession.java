/*
 * Holds the app's process-wide model state: channels, genres, channel groups, news, TV topics,
 * quizzes, ad slots and config values. Most of it sits in package-private fields that this class
 * only reads through getters. The first session constructed becomes the singleton that getInstance
 * and getChannelById read. Each data set has a DataSetObservable for listeners, and the edit
 * methods fire it when they change data. The user's channel group is edited as a copy:
 * getEditUserChannelGroups builds it lazily, snapshot and rollback restore it, and
 * commitEditUserChannelGroups writes it back, saves through the session handler and drops the
 * copy.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.News;
import de.evlator.gong.model.Quiz;
import de.evlator.gong.model.TVTopic;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.net.http.HttpClient;
import de.evlator.util.ArrayUtil;
import de.evlator.util.ShortSparseArray;

import java.io.InputStream;

public abstract class AbstractSession
{
	/**
	 * Throws IllegalStateException until a session has been constructed, because sInstance is only
	 * assigned in the constructor.
	 */
	@NonNull
	public static AbstractSession getInstance()
	{
		if (sInstance == null)
			throw new IllegalStateException();
		
		return sInstance;
	}
	
	/**
	 * Assigned once, by the first constructed session; later sessions never replace it.
	 */
	protected static AbstractSession sInstance;
	
	/**
	 * Resolved lazily by getSessionHandler and may stay null, which the delegating getters treat
	 * as having no session.
	 */
	private SessionHandler aSessionHandler;
	/* package */ String aChannelBasePath;
	/* package */ String aGenreBasePath;
	/* package */ String aDataRequestUrl;
	/* package */ String aDataRequestUrlQS;
	/* package */ UserProfile aUserProfile;
	/* package */ Channel[] aChannels = Channel.EMPTY;
	/**
	 * Every observable here is a StrippedDataSetObservable, so a bulk unregisterAll call leaves
	 * its observers registered.
	 */
	public final DataSetObservable aChannelsObservable = new StrippedDataSetObservable();
	/* package */ Genre[] aGenres = Genre.EMPTY;
	public final DataSetObservable aGenresObservable = new StrippedDataSetObservable();
	/* package */ ChannelGroup[] aMainChannelGroups = ChannelGroup.EMPTY;
	/* package */ ChannelGroup[] aMainAllChannelGroups = ChannelGroup.EMPTY_ALL_MAIN;
	public final DataSetObservable aMainChannelGroupsObservable = new StrippedDataSetObservable();
	/* package */ final ShortSparseArray<DataSetObservable> aMainChannelGroupChannelObservables = new ShortSparseArray<DataSetObservable>();
	public final DataSetObservable aEditUserChannelGroupsObservable = new StrippedDataSetObservable();
	/**
	 * Edit-side counterpart of the per-group map, filled by getEditUserChannelGroupObservable and
	 * notified by the add, remove and rollback methods.
	 */
	protected final ShortSparseArray<DataSetObservable> aEditUserChannelGroupChannelObservables = new ShortSparseArray<DataSetObservable>();
	/* package */ EditChannelGroup[] aEditUserChannelGroups = null;
	/* package */ EditChannelGroup[] aEditUserChannelGroupsSnapshot = null;
	/* package */ final DataSetObservable aEditUserProfileObservable = new StrippedDataSetObservable();
	/* package */ EditUserProfile aEditUserProfile = null;
	/* package */ News[] aNews = News.EMPTY;
	public final DataSetObservable aNewsObservable = new StrippedDataSetObservable();
	/* package */ TVTopic[] aTVTopics = TVTopic.EMPTY;
	/* package */ Quiz[] aQuizes = Quiz.EMPTY;
	/* package */ Quiz[] aUserQuizes = Quiz.EMPTY;
	/* package */ Quiz[] aUserEditQuizes = Quiz.EMPTY;
	public final DataSetObservable aQuizesObservable = new StrippedDataSetObservable();
	public final DataSetObservable aCurrentChannelGroupsModeObservable = new StrippedDataSetObservable();
	public final DataSetObservable aCurrentChannelGroupsObservable = new StrippedDataSetObservable();
	/**
	 * Forwards each change or invalidation of the main channel groups to
	 * aCurrentChannelGroupsObservable, so listeners on the current groups follow the main groups;
	 * the constructor registers it.
	 */
	private final DataSetObserver aCurrentChannelGroupsObserver = new DataSetObserver()
	{
		public void onChanged()
		{
			aCurrentChannelGroupsObservable.notifyChanged();
		}
		
		public void onInvalidated()
		{
			aCurrentChannelGroupsObservable.notifyInvalidated();
		}
	};
	public final DataSetObservable aUserWatchItemsObservable = new StrippedDataSetObservable();
	/* package */ int aChannelsPerRequest = 20;
	/* package */ int aWatchItemLimit = 100;
	/* package */ int aPastCalendarDays = 3;
	/* package */ boolean aCouponSupportEnabled;
	/* package */ String aAdvertisingId;
	/* package */ long aCouponValidTimeout;
	/* package */ boolean aIsOnlineAppData = false; 
	/* package */ SASInterstitialAd aAdsInterstitial;
	/* package */ ListingAdsNG aAdsProgram;
	/* package */ ListingAdsNG aAdsSearch;
	/* package */ ListingAdsNG aAdsTVPlaner;
	/* package */ ListingAdsNG aAdsTVTopics;
	/* package */ ListingAdsNG aAdsDetails;
	/* package */ ListingAdsNG aAdsHighlights;
	/* package */ ListingAdsNG aAdsCalendar;
	/* package */ boolean aRatingPopupEnabled;
	
	@NonNull
	final Context aContext;
	
	/**
	 * The singleton and the context are set before ChannelGroup.ALL_MAIN and WatchItemManager
	 * receive this session, and the coupon timeout is read last.
	 */
	protected AbstractSession(@NonNull Context context)
	{
		// store main instance
		if (sInstance == null)
		{
			// Double-checked under the class lock so that only the first session built becomes the
			// instance, even if two are constructed at once.
			synchronized (AbstractSession.class)
			{
				if (sInstance == null)
				{
					sInstance = this;
				}
			}
		}
		
		// store application context
		if (context.getApplicationContext() != null)
			aContext = context.getApplicationContext();
		else
			aContext = context;
		
		// register internal observers
		aMainChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);
		
		// make sure main channel group is initialized
		ChannelGroup.ALL_MAIN.setSession(this);
		
		// initialize watchlist manager
		WatchItemManager.initialize(aContext, this);
		
		// Defaults to 0 when nothing is stored; hasValidCoupon treats 0 as no coupon.
		aCouponValidTimeout = getContext().getSharedPreferences("session", Context.MODE_PRIVATE).getLong("couponTimeout", 0);
	}
	
	public final boolean isOnlineAppData()
	{
		return aIsOnlineAppData;
	}

	/* package */ final void setIsOnlineAppData(boolean pIsOnline)
	{
		aIsOnlineAppData = pIsOnline;
	}

	public final Context getContext()
	{
		return aContext;
	}
	
	public final Channel[] getChannels()
	{
		return aChannels;
	}
	
	@Nullable
	public static Channel getChannelById(short id)
	{
		// Returns null for ids of zero or below, or when no session exists yet, instead of
		// throwing as getInstance would.
		return id > 0 && sInstance != null ? Channel.findItem(id, sInstance.aChannels) : null;
	}
	
	public final Genre[] getGenres()
	{
		return aGenres;
	}
	
	public final Genre getGenre(short id)
	{
		return Genre.findItem(id, aGenres);
	}
	
	public final News[] getNews()
	{
		return aNews;
	}

	public final News getNews(int id)
	{
		return News.findItem(id, aNews);
	}
	
	public TVTopic[] getTVTopics()
	{
		return aTVTopics;
	}
	
	public Quiz[] getQuizes()
	{
		return aQuizes;
	}
	
	public Quiz[] getUserQuizes()
	{
		return aUserQuizes;
	}
	
	/**
	 * Appends a quiz unless it is null or a quiz with the same id is already listed; the array
	 * grows by one on each add, e.g. two quizzes become a three-slot copy with the new quiz last.
	 */
	public void addUserQuiz(Quiz quiz)
	{
		if (quiz != null)
		{
			// The shared EMPTY array is never written into; a fresh one-slot array replaces it.
			if (aUserQuizes == Quiz.EMPTY)
			{
				aUserQuizes = new Quiz[1];
			}
			else if (Quiz.findItem(quiz.getId(), aUserQuizes) == null)
			{
				final Quiz[] newQuizes = new Quiz[aUserQuizes.length + 1];
				
				System.arraycopy(aUserQuizes, 0, newQuizes, 0, aUserQuizes.length);
				
				aUserQuizes = newQuizes;
			}
			else
			{
				return;
			}
			
			// Both growth branches leave the last slot free for the new quiz.
			aUserQuizes[aUserQuizes.length - 1] = quiz;
		}
	}
	
	public Quiz[] getUserEditQuizes()
	{
		return aUserEditQuizes;
	}
	
	/**
	 * Only quizzes already added through addUserQuiz can be chosen. A match replaces the edit list
	 * with a one-element array; no match leaves it unchanged and returns false.
	 */
	public boolean setUserEditQuiz(int quizId)
	{
		final Quiz userEditQuiz = Quiz.findItem(quizId, aUserQuizes);
		
		if (userEditQuiz != null)
		{
			aUserEditQuizes = new Quiz[1];
			aUserEditQuizes[0] = userEditQuiz;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * In this class the current groups are always the main groups.
	 */
	public final ChannelGroup[] getCurrentChannelGroups()
	{
		return getMainChannelGroups();
	}
	
	public final ChannelGroup[] getCurrentAllChannelGroups()
	{
		return getMainAllChannelGroups();
	}
	
	public final ChannelGroup getCurrentChannelGroup(short id)
	{
		return ChannelGroup.findItem(id, getCurrentAllChannelGroups());
	}

	/* package */ final DataSetObservable getCurrentChannelGroupObservable(short id)
	{
		return getMainChannelGroupObservable(id);
	}
	
	/**
	 * Prefers the group with ALL_ID in the all-groups list, else the first entry; returns null
	 * only when that list is empty.
	 */
	public final ChannelGroup getCurrentDefaultChannelGroup()
	{
		final ChannelGroup[] groups = getCurrentAllChannelGroups();
		
		if (groups.length > 0)
		{
			final ChannelGroup group = ChannelGroup.findItem(ChannelGroup.ALL_ID, groups);
			
			return group == null ? groups[0] : group;
		}
		else
		{
			return null;
		}
	}
	
	public final ChannelGroup[] getMainChannelGroups()
	{
		return aMainChannelGroups;
	}
	
	public final ChannelGroup[] getMainAllChannelGroups()
	{
		return aMainAllChannelGroups;
	}
	
	/**
	 * ALL_ID maps to the shared ALL_MAIN group, and the user id maps to the stored user group or a
	 * newly created one, so both ids resolve without being in aMainChannelGroups; other ids are
	 * looked up there.
	 */
	public final ChannelGroup getMainChannelGroup(short id)
	{
		if (id == ChannelGroup.ALL_ID)
			return ChannelGroup.ALL_MAIN;
		else if (id == ChannelGroup.USER_CHANNELGROUP_ID)
		{
			final ChannelGroup group = ChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, aMainAllChannelGroups);
			
			return group == null ? ChannelGroup.createUserChannelGroup() : group;
		}
		else
			return ChannelGroup.findItem(id, aMainChannelGroups);
	}

	/**
	 * Creates and caches one observable per id, but only for ids that getMainChannelGroup
	 * resolves; an unknown id gets null and nothing is cached.
	 */
	public final DataSetObservable getMainChannelGroupObservable(short id)
	{
		DataSetObservable observer = aMainChannelGroupChannelObservables.get(id);
		
		if (observer == null && getMainChannelGroup(id) != null)
		{
			aMainChannelGroupChannelObservables.put(id, observer = new StrippedDataSetObservable());
		}
		
		return observer;
	}
	
	/**
	 * Holds at most one group: the user group if the all-groups list contains it, otherwise EMPTY.
	 */
	public ChannelGroup[] getUserChannelGroups()
	{
		final ChannelGroup group = ChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, aMainAllChannelGroups);
		
		return group != null ? new ChannelGroup[] { group } : ChannelGroup.EMPTY;
	}

	public final ChannelGroup getUserChannelGroup(short id)
	{
		return null;
	}
	
	/**
	 * Lazily starts an edit copy from the user profile, so aUserProfile must be set first; the
	 * copy is kept for later calls.
	 */
	public final EditUserProfile getEditUserProfile()
	{
		if (aEditUserProfile == null)
			aEditUserProfile = getUserProfile().edit();
		
		return aEditUserProfile;
	}

	public final boolean isEditUserProfileDirty()
	{
		return aEditUserProfile != null && aEditUserProfile.isDirty();
	}
	
	/**
	 * Returns true whenever an edit copy exists, dirty or not, and keeps the copy afterwards.
	 */
	public final boolean commitEditUserProfile()
	{
		if (aEditUserProfile != null)
		{
			aEditUserProfile.commit();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Moves the group with this id to toPosition, which must be a valid index, by shifting the
	 * entries in between. Example: A,B,C,D moving D from 3 to 1 shifts B,C right, giving A,D,B,C.
	 * Returns false, without notifying, when the group is already there or the id is not found.
	 */
	public boolean sortEditUserChannelGroup(short id, int toPosition)
	{
		final EditChannelGroup[] groups = getEditUserChannelGroups();
		
		if (groups[toPosition].getId() != id)
		{
			for (int position = 0; position < groups.length; position++)
			{
				if (groups[position].getId() == id)
				{
					final EditChannelGroup fromGroup = groups[position];
					
					if (position > toPosition)
						System.arraycopy(groups, toPosition, groups, toPosition + 1, position - toPosition);
					else
						System.arraycopy(groups, position + 1, groups, position, toPosition - position);
					
					groups[toPosition] = fromGroup;
					
					aEditUserChannelGroupsObservable.notifyChanged();
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean removeEditUserChannelGroup(short id)
	{
		// getEditUserChannelGroups makes sure the edit array exists before aEditUserChannelGroups
		// is read below.
		final int removeIndex = EditChannelGroup.findItemPosition(id, getEditUserChannelGroups());
		
		if (removeIndex >= 0)
		{
			if (aEditUserChannelGroups.length == 1)
				aEditUserChannelGroups = EditChannelGroup.EMPTY;
			else
				aEditUserChannelGroups = ArrayUtil.remove(aEditUserChannelGroups, removeIndex, 1);
			
			aEditUserChannelGroupsObservable.notifyChanged();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns false only when the edit copy exists and is already empty. A null copy becomes
	 * EMPTY, which also stops getEditUserChannelGroups from rebuilding it.
	 */
	public boolean clearEditUserChannelGroups()
	{
		if (aEditUserChannelGroups == null || aEditUserChannelGroups.length > 0)
		{
			aEditUserChannelGroups = EditChannelGroup.EMPTY;
			
			aEditUserChannelGroupsObservable.notifyChanged();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * True when no edit copy exists or no edit group holds a channel; unlike most edit methods, it
	 * does not build the copy.
	 */
	public boolean isEditChannelGroupsEmpty()
	{
		if (aEditUserChannelGroups != null)
		{
			for (int i = 0; i < aEditUserChannelGroups.length; i++)
			{
				if (aEditUserChannelGroups[i].getChannels().length > 0)
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Builds a one-slot edit copy from the stored user group, or from a new user group if none is
	 * stored; if both are null the slot stays null. Later calls return the same array until
	 * commit, rollback or update replaces it.
	 */
	public final EditChannelGroup[] getEditUserChannelGroups()
	{
		if (aEditUserChannelGroups == null)
		{
			aEditUserChannelGroups = new EditChannelGroup[1];
			
			ChannelGroup group = ChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, aMainAllChannelGroups);
			
			if (group == null)
				group = ChannelGroup.createUserChannelGroup();
			
			if (group != null)
				aEditUserChannelGroups[0] = group.edit();
		}
		
		return aEditUserChannelGroups;
	}

	public final EditChannelGroup getEditUserChannelGroup(short id)
	{
		return EditChannelGroup.findItem(id, getEditUserChannelGroups());
	}
	
	/**
	 * Same lazy creation as the main-side observable: an id with no edit group gets null and is
	 * not cached.
	 */
	public final DataSetObservable getEditUserChannelGroupObservable(short id)
	{
		DataSetObservable observer = aEditUserChannelGroupChannelObservables.get(id);
		
		if (observer == null && getEditUserChannelGroup(id) != null)
		{
			aEditUserChannelGroupChannelObservables.put(id, observer = new StrippedDataSetObservable());
		}
		
		return observer;
	}
	
	/**
	 * Only slot 0 is checked. If the user group is not yet in the main list, any channel in the
	 * edit copy counts as a change; otherwise the edit group's own dirty flag decides.
	 */
	public final boolean isEditUserChannelGroupsDirty()
	{
		if (aEditUserChannelGroups != null && aEditUserChannelGroups.length > 0 && aEditUserChannelGroups[0] != null)
		{
			final EditChannelGroup userGroup = aEditUserChannelGroups[0];
			
			if (ChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, aMainAllChannelGroups) == null)
			{
				return userGroup.getChannels().length > 0;
			}
			else if (userGroup.isDirty())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Fires the per-group observable only if one has been created, then the list observable.
	 * Returns false when the group is missing or addChannel reports no change.
	 */
	public final boolean addEditUserChannelGroupsChannel(short id, short channelId)
	{
		final EditChannelGroup group = getEditUserChannelGroup(id);
		
		if (group != null && group.addChannel(channelId))
		{
			final DataSetObservable observable = aEditUserChannelGroupChannelObservables.get(id);
			
			if (observable != null)
				observable.notifyChanged();
			
			aEditUserChannelGroupsObservable.notifyChanged();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Removes the channel only from the first edit group that holds it, then stops.
	 */
	public final boolean removeEditUserChannelGroupsChannel(short channelId)
	{
		final EditChannelGroup[] groups = getEditUserChannelGroups();
		
		for (EditChannelGroup group : groups)
		{
			if (group.removeChannel(channelId))
			{
				final DataSetObservable observable = aEditUserChannelGroupChannelObservables.get(group.getId());
				
				if (observable != null)
					observable.notifyChanged();
				
				aEditUserChannelGroupsObservable.notifyChanged();
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the edit copy first if needed, so a snapshot exists after this call.
	 */
	public final void snapshotEditUserChannelGroups()
	{
		aEditUserChannelGroupsSnapshot = EditChannelGroup.clone(getEditUserChannelGroups());
	}
	
	/**
	 * No snapshot: drops the edit copy so the next access rebuilds it. Snapshot of a different
	 * length: replaces the copy outright. Same length: updates each group in place from its
	 * snapshot and notifies only groups whose update returned UPDATE.
	 */
	public final void rollbackEditUserChannelGroups()
	{
		if (aEditUserChannelGroupsSnapshot == null)
		{
			if (aEditUserChannelGroups != null)
			{
				aEditUserChannelGroups = null;
				
				aEditUserChannelGroupsObservable.notifyChanged();
			}
		}
		else if (aEditUserChannelGroupsSnapshot.length != aEditUserChannelGroups.length)
		{
			aEditUserChannelGroups = aEditUserChannelGroupsSnapshot;
			aEditUserChannelGroupsSnapshot = null;
			
			aEditUserChannelGroupsObservable.notifyChanged();
		}
		else
		{
			// Both arrays have the same length in this branch, so their indices line up.
			final AbstractItemUpdate[] updates = new AbstractItemUpdate[aEditUserChannelGroups.length];
			boolean changes = false;

			for (int i = 0; i < aEditUserChannelGroupsSnapshot.length; i++)
			{
				updates[i] = aEditUserChannelGroups[i].update(aEditUserChannelGroupsSnapshot[i]);
			}
			
			for (int i = 0; i < updates.length; i++)
			{
				if (updates[i] == AbstractItemUpdate.UPDATE)
				{
					final DataSetObservable observable = aEditUserChannelGroupChannelObservables.get(aEditUserChannelGroups[i].getId());
					
					if (observable != null)
						observable.notifyChanged();
					
					changes = true;
				}
			}
			
			aEditUserChannelGroupsSnapshot = null;
			
			if (changes)
				aEditUserChannelGroupsObservable.notifyChanged();
		}
	}
	
	/* package */ final boolean updateEditUserChannelGroups(ChannelGroup[] groups)
	{
		// Replaces the edit copy with fresh edit copies of groups and always notifies, but returns
		// true only when the number of groups differs from the previous edit copy, e.g. one old
		// group against two new ones.
		boolean changes = false; 
		final EditChannelGroup[] newGroups = new EditChannelGroup[groups.length];
		final EditChannelGroup[] userGroups = getEditUserChannelGroups();
		
		if (userGroups.length != groups.length)
			changes = true;
		
		for (int i = 0; i < groups.length; i++)
		{
			newGroups[i] = groups[i].edit();
		}
		
		aEditUserChannelGroups = newGroups;
		
		aEditUserChannelGroupsObservable.notifyChanged();
		
		return changes;
	}
	
	/**
	 * If the user group is missing from the all-groups list, its source is inserted at index 0 and
	 * the rest shift right ([All, Sports] becomes [User, All, Sports]). Then slot 0 is committed
	 * and local data is saved; only slot 0 gets an update result, so only its observable can fire.
	 */
	public final boolean commitEditUserChannelGroups()
	{
		if (aEditUserChannelGroups != null && aEditUserChannelGroups.length > 0)
		{
			final AbstractItemUpdate[] updates = new AbstractItemUpdate[aEditUserChannelGroups.length];
			final EditChannelGroup userGroup = aEditUserChannelGroups[0];
			boolean changes = false;
			
			if (ChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, aMainAllChannelGroups) == null)
			{
				final ChannelGroup[] newAllChannelGroups = new ChannelGroup[aMainAllChannelGroups.length + 1];
				
				System.arraycopy(aMainAllChannelGroups, 0, newAllChannelGroups, 1, aMainAllChannelGroups.length);
				newAllChannelGroups[0] = userGroup.getSource();
				
				aMainAllChannelGroups = newAllChannelGroups;
				
				changes = true;
			}
			
			for (ChannelGroup group : aMainAllChannelGroups)
			{
				if (group.getId() == userGroup.getId())
				{
					userGroup.getSource();
					
					break;
				}
			}

			updates[0] = aEditUserChannelGroups[0].commit();
			
			getSessionHandler().saveLocalData();
			
			for (int i = 0; i < updates.length; i++)
			{
				if (updates[i] == AbstractItemUpdate.UPDATE)
				{
					final DataSetObservable observable = aMainChannelGroupChannelObservables.get(aEditUserChannelGroups[i].getId());
					
					if (observable != null)
						observable.notifyChanged();
					
					changes = true;
				}
			}
			
			// Dropping the copy and snapshot makes the next getEditUserChannelGroups rebuild from
			// the updated main list.
			aEditUserChannelGroups = null;
			aEditUserChannelGroupsSnapshot = null;
			
			// Through aCurrentChannelGroupsObserver, this also fires
			// aCurrentChannelGroupsObservable.
			if (changes)
				aMainChannelGroupsObservable.notifyChanged();
			
			return changes;
		}
		
		return false;
	}

	/**
	 * Watch items come from WatchItemManager, which the constructor initializes with this session.
	 */
	public WatchItemNG[] getUserWatchItems()
	{
		return WatchItemManager.getWatchItems();
	}
	
	public WatchItemNG getUserWatchItemById(long id)
	{
		return WatchItemNG.findItem(id, WatchItemManager.getWatchItems());
	}
	
	public boolean isUserItemWatchingById(long id)
	{
		return getUserWatchItemById(id) != null;
	}

	public boolean hasAllUserWatchItems(long[] ids)
	{
		return WatchItemManager.hasAll(ids);
	}
	
	public boolean hasAnyUserWatchItems(long[] ids)
	{
		return WatchItemManager.hasAny(ids);
	}

	/**
	 * interstitial ad
	 */
	public SASInterstitialAd getInterstitialAd() {
		return aAdsInterstitial;
	}
	
	public ListingAdsNG getProgramListingAds() {
		return aAdsProgram;
	}
	
	public ListingAdsNG getSearchListingAds() {
		return aAdsSearch;
	}
	
	public ListingAdsNG getTVPlanerListingAds() {
		return aAdsTVPlaner;
	}
	
	public ListingAdsNG getTVTopicsListingAds() {
		return aAdsTVTopics;
	}
	
	public ListingAdsNG getDetailListingAds() {
		return aAdsDetails;
	}
	
	public ListingAdsNG getHighlightListingAds() {
		return aAdsHighlights;
	}
	
	public ListingAdsNG getCalendarListingAds() {
		return aAdsCalendar;
	}
	
	public UserProfile getUserProfile()
	{
		return aUserProfile;
	}

	/**
	 * The handler-delegating getters return false or null when no handler is available.
	 */
	public boolean isSessionRefreshRequired()
	{
		final SessionHandler handler = getSessionHandler();
		
		return handler != null ? handler.isSessionRefreshRequired() : false;
	}
	
	public boolean hasSession()
	{
		final SessionHandler handler = getSessionHandler();
		
		return handler != null ? handler.hasSession() : false;
	}
	
	public CharSequence getUsername()
	{
		final SessionHandler handler = getSessionHandler();
		
		return handler != null ? handler.getUsername() : null;
	}
	
	public CharSequence getPassword()
	{
		final SessionHandler handler = getSessionHandler();
		
		return handler != null ? handler.getPassword() : null;
	}
	
	/**
	 * The handler is cached only once it is non-null, so a null result is looked up again on the
	 * next call.
	 */
	private SessionHandler getSessionHandler()
	{
		if (aSessionHandler == null)
			aSessionHandler = AbstractApplication.getSessionHandler(aContext);
		
		return aSessionHandler;
	}
	
	/**
	 * Strips the channel or genre base path from the URL and compares the rest with each item's
	 * image file names for indices 0 and 1, returning the first match's stream. Example: base "b/"
	 * and url "b/x.png" match a channel whose file 0 or 1 is "x.png". The parameter aContext hides
	 * the field. Returns null when nothing matches.
	 */
	public InputStream findImageInputStreamByUrl(final Context aContext, final String url)
	{
		if (aChannelBasePath != null && url.startsWith(aChannelBasePath))
		{
			final String path = url.substring(aChannelBasePath.length());
			
			for (int i = 0; i < aChannels.length; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					final String file = aChannels[i].getImageFileName(j);
					
					if (file != null && file.contentEquals(path))
						return aChannels[i].getInputStream(aContext, j);
				}
			}
		}
			
		if (aGenreBasePath != null && url.startsWith(aGenreBasePath))
		{
			final String path = url.substring(aGenreBasePath.length());

			for (int i = 0; i < aGenres.length; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					final String file = aGenres[i].getImageFileName();
					
					if (file != null && file.contentEquals(path))
						return aGenres[i].getInputStream(aContext, j);
				}
			}
		}
		
		return null;
	}
	
	public final int getChannelsPerRequest()
	{
		return aChannelsPerRequest;
	}

	public final int getWatchItemLimit()
	{
		return aWatchItemLimit;
	}

	public final String getAdvertisingId()
	{
		return aAdvertisingId;
	}

	public final boolean isCouponSupportEnabled()
	{
		return aCouponSupportEnabled;
	}
	
	/**
	 * A positive timeout later than the server time means the coupon is valid. Once it has
	 * expired, the timeout is cleared in memory and in the preferences, so later calls return
	 * false without asking for the server time.
	 */
	public final boolean hasValidCoupon()
	{
		if (aCouponValidTimeout > 0)
		{
			if (aCouponValidTimeout > HttpClient.getServerTime())
			{
				return true;
			}
			else
			{
				aCouponValidTimeout = 0;

				getContext().getSharedPreferences("session", Context.MODE_PRIVATE).edit().remove("couponTimeout").commit();
			}
		}
			
		return false;
	}

	public final int getPastCalendarDays()
	{
		return aPastCalendarDays;
	}
	
	public final String getDataRequestUrl()
	{
		return aDataRequestUrl;
	}

	public final String getDataRequestUrlQS()
	{
		return aDataRequestUrlQS;
	}
	
	public final boolean isRatingPopupEnabled()
	{
		return aRatingPopupEnabled;
	}
	
	/**
	 * Ignores unregisterAll so that observers stay registered if a caller clears them in bulk;
	 * unregisterObserver still removes them one at a time.
	 */
	private static class StrippedDataSetObservable extends DataSetObservable
	{
		@Override
		public void unregisterAll()
		{
			// ignore
		}
	}
}
