/*
 * Plays one camera's live stream, a single record, or the time around a notified event, under a
 * scrollable, pinch-zoomable timeline of records and event markers whose centre marks the playing
 * time. An initializePlayer overload sets mediaType and creates playerManager; this needs
 * onViewCreated to have assigned streamingParamsManager and the views first.
 * prepareTimelineRequest sends the timeline, live or chunk requests. The listener callbacks pick a
 * chunk and pass its URL to playerManager, and player events return through playerPositionChanged
 * and playerEndReached. They share the window dates, currentTimelineTime, chunks, currentChunk and
 * msToPixelFactor, while Runnables on timelineHandler keep the timeline moving and refreshed.
 */
package com.tellelin.android.player;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts.CommunicationType;
import com.tellelin.android.csts.Csts.MediaType;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.CameraMarkerTO;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OccupancyAttendanceInfo;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.data.enums.OutputType;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.RecordWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetPermanentRecordListener;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;
import com.tellelin.android.network.rest.responses.listeners.GetTimelineListener;
import com.tellelin.android.player.helpers.SVGHelper;
import com.tellelin.android.player.managers.DirectAccessManager;
import com.tellelin.android.player.managers.HeatmapManager;
import com.tellelin.android.player.managers.MediaPlayerManager;
import com.tellelin.android.player.managers.PlayerToolbarManager;
import com.tellelin.android.player.managers.StreamingParamsManagerService;
import com.tellelin.android.player.managers.StreamingParamsManagerServiceImpl;
import com.tellelin.android.player.managers.TimerManager;
import com.tellelin.android.player.managers.VPAudioManager;
import com.tellelin.android.player.managers.VideoPlayerManager;
import com.tellelin.android.player.peopleCounter.PeopleCounterManager;
import com.tellelin.android.player.pushtotalk.PushToTalkManager;
import com.tellelin.android.player.timeline.TimeTickView;
import com.tellelin.android.player.timeline.TimelineEventMarkerView;
import com.tellelin.android.player.timeline.TimelineRecordView;
import com.tellelin.android.ptz.PTZManager;
import com.tellelin.android.settings.PreferencesManager;
import com.tellelin.android.util.CameraHelper;
import com.tellelin.android.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class PlayerFragment extends Fragment implements CameraServiceListener, GetPermanentRecordListener,
		GetRecordChunksListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
		GetTimelineListener {

	/**
	 * Request code sent with the RECORD_AUDIO request in requestPermissionsForMicrophone, so the
	 * answer to this request can be told apart from others.
	 */
	private static final int REQUEST_CODE_RECORD_AUDIO = 1; //Permission codes

	// LAYOUT COMPONENTS
	private RelativeLayout backgroundView;
	/**
	 * Video surface. setSize gives it the letterboxed video size, and its click listener toggles
	 * the timeline, except while PTZ gestures or push to talk have removed that listener.
	 */
	private ZoomableTextureView textureView;
	private VPAudioManager audioManager;
	private ImageView overlayImageView;
	private NetworkImageView heatmapImageView;
	private WebView peopleCounterWebView;
	/**
	 * Host of the last URL given to displayPeopleCounterWebview. The WebView answers HTTP auth
	 * challenges with the user's credentials only when the challenging host matches it, and a null
	 * URL leaves it null so that no host matches.
	 */
	private String peopleCounterHost;
	/**
	 * Small live-count panel filled by setValues. It and peopleCounterWebviewContainer are shown
	 * one at a time, because each display method hides the other first.
	 */
	private LinearLayout peopleCounterOverlay;
	private LinearLayout peopleCounterWebviewContainer;
	private TextView pcInTextView;
	private TextView pcOutTextView;
	private TextView pcOccupancyTextView;
	private RelativeLayout pushToTalkContainer;
	private ProgressBar loadingIndicator;
	/**
	 * Hidden by playerPositionChanged once the player reports its first position.
	 */
	private View blackScreen;
	/**
	 * Shown whenever nothing can be played, and at start while loading; setNoStreamAvailableScreen
	 * picks its text.
	 */
	private RelativeLayout noStreamAvailableScreen;
	private ImageView pttImageView;

	private SeekBar seekBar;
	private RelativeLayout timelineContainer;
	private RelativeLayout timelineOverlayRL;
	/**
	 * The strip that scrolls. Its leftMargin encodes the time at the screen centre (see
	 * calculateLeftMarginFromDate). Its first child stays, while every other child (ticks, record
	 * bars, markers) is removed and rebuilt by setupTimeline.
	 */
	private RelativeLayout timelineRL;
	/**
	 * Bubble showing the date and time under the centre while dragging; it is hidden on tap, pinch
	 * and release.
	 */
	private RelativeLayout seekTimeWindowRL;
	private Toolbar toolbar;
	private ImageButton closeBtn;
	private ImageButton recordBtn;
	private ImageButton muteBtn;
	private ImageButton ptzBtn;
	private ImageButton triggerOutputBtn;
	private ImageButton pttTriggerOutputBtn;
	private ImageButton heatmapBtn;
	private ImageButton peopleCounterBtn;
	private ImageButton pushToTalkBtn;
	private FloatingActionButton startMicroBtn;
	private ImageButton comTypeButton;
	private TextView timelinePlayTimeTV;
	private TextView noStreamAvailableTextView;
	private TextView seekTimeTimeTV;
	private TextView seekTimeDateTV;

	/**
	 * Wraps the play/pause button together with the isManuallyPaused flag, which stops automatic
	 * playback and automatic timeline running.
	 */
	private PlayPauseBtn timelinePlayPauseBT;
	/**
	 * Its checked state mirrors live mode, and setTimelineLive keeps the two in step.
	 */
	private ToggleButton timelineGoLiveBT;

	private DirectAccessManager directAccessManager;
	private PTZManager ptzManager;
	private UserManager userManager;
	private PreferencesManager preferencesManager;
	private VideoPlayerManager videoPlayerManager;
	private StreamingParamsManagerService streamingParamsManager;
	private TimerManager timerManager;
	private PlayerToolbarManager playerToolbarManager;
	private PushToTalkManager pushToTalkManager;

	private HeatmapManager heatmapManager;
	private PeopleCounterManager peopleCounterManager;

	private CameraWSAsyncTasks cameraWSAsyncTasks;
	private RecordWSAsyncTasks recordWSAsyncTasks;

	/**
	 * Last timeline response, with records, markers and overlays. While it is null,
	 * findRecordAtPosition finds no record and lets the timeline run without a stream.
	 */
	private CameraTimelineTO timelineTO;
	private CameraTO camera;
	private PlayerFragmentListener activityCallback;

	/**
	 * Set only by initializePlayer(RecordTO). In RECORD mode it gives the window bounds and the
	 * chunk request, and it is drawn as the only bar when no timeline response exists.
	 */
	private RecordTO recordTO;
	/**
	 * Chunk list of the record being played. A record id of 0 selects the permanent-record URL
	 * request in playNextChunk, and releasePlayer clears the list.
	 */
	private RecordChunksTO chunks;
	/**
	 * Chunk whose URL was last requested. Player positions are offsets in milliseconds from its
	 * begin date, so it has to change together with each URL request.
	 */
	private PlayBackChunkTO currentChunk;
	private RecordUrlTO currentUrl;
	/**
	 * Time shown at the timeline centre. It is now while live, chunk begin plus player time while
	 * a record plays, and otherwise the dragged, tapped or running time.
	 */
	private Date currentTimelineTime;
	/**
	 * Snapshot taken in onPause when not live, so that onResume can look up the same position
	 * after onStop has released the player and cleared currentTimelineTime.
	 */
	private Date savedCurrentTimelineTime;

	/**
	 * Stays null until createPlayerManager succeeds, and that method only creates a player while
	 * the network is available.
	 */
	private MediaPlayerManager playerManager;

	/**
	 * Created in onAttach on the main thread. onDetach removes it together with all its pending
	 * callbacks, so the timeline Runnables below do not run after detach.
	 */
	private Handler timelineHandler;
	/**
	 * Advances the timeline one second per run while nothing is playing.
	 * updateTimeLineWithoutStream sets and clears it; touches, play/pause, goLive and real
	 * playback cancel it.
	 */
	private Runnable timelineMoveWithoutStreamRunnable;
	/**
	 * Posted 500 ms after a drag in CAMERA mode to load the dropped position. A new ACTION_DOWN
	 * cancels it, so a series of quick drags loads only once.
	 */
	private Runnable timelineDelayRunnable;
	/**
	 * Reloads the timeline window after TIMELINE_UPDATE_TIME. Each reload cancels it, and a fresh
	 * one is created when the timeline response arrives.
	 */
	private Runnable timelineUpdateRunnable;

	/**
	 * CAMERA, RECORD or EVENT, and it picks the branch in many timeline methods. EVENT turns into
	 * CAMERA on the first timeline touch or on goLive.
	 */
	private MediaType mediaType;
	/**
	 * Bounds of the loaded timeline window. Pixel positions are measured from timelineBeginDate,
	 * and drags are clamped so that timelineEndDate cannot pass the centre.
	 */
	private Date timelineBeginDate;
	private Date timelineEndDate;

	/**
	 * Keeps loadPlayer from starting a second load while one is pending. The stream callbacks,
	 * onStop and showNoNetworkAlert clear it.
	 */
	private boolean isLoadingStream;
	/**
	 * Lets playerPositionChanged do its first-frame work only once per start. setViewPause,
	 * setViewPlay and the stream callbacks reset it.
	 */
	private boolean playerPostionAlreadyChanged;
	/**
	 * When true, play(String) recreates the player, and createPlayerManager asks
	 * streamingParamsManager for other streaming params.
	 */
	private boolean playWithOtherParams;
	/**
	 * True while the timeline runs on its own because no record covers the current time.
	 * Play/pause then toggles that Runnable instead of the player.
	 */
	private boolean isTimelineMovingWithoutStream;
	/**
	 * Set by a click on an event marker. findRecordAtPosition in CAMERA mode then searches the
	 * five seconds before the seek time, and clears the flag once a record is found.
	 */
	private boolean isEventRecord;
	/**
	 * EVENT-mode counterpart of isEventRecord, set by initializePlayer for a notification; the
	 * first timeline response then jumps to eventDateMillis.
	 */
	private boolean isNotificationRecord;
	/**
	 * Set when a window reload is requested and cleared when the timeline arrives, so only one
	 * reload request is pending at a time.
	 */
	private boolean isReloadingTimeline;
	/**
	 * Passed with the fallback flag to DirectAccessManager when the communication type is chosen.
	 */
	private CommunicationType forceDirectAccessType;
	/**
	 * Last fragment size seen by resizeTextureView, which rebuilds the timeline only when that
	 * size changes.
	 */
	private int fragmentWidth;
	private int fragmentHeight;
	/**
	 * Video size from setSize, also handed to ptzManager.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Epoch milliseconds of the notified event, or -1 when there is none. EVENT mode centres the
	 * timeline there, and its refresh window ends six hours later.
	 */
	private long eventDateMillis = -1;

	private String TAG_LOGS = PlayerFragment.class.getSimpleName();
	/**
	 * Fragment width in pixels, read in setDisplayMetrics; the 1.0f start value only matters until
	 * the view has been measured.
	 */
	private float displayWidth = 1.0f;

	// timeline specific variables
	private float scaledTimelineVisibleWidthInMillis = 0f;
	/**
	 * Pixels per millisecond: displayWidth divided by scaledTimelineVisibleWidthInMillis, the span
	 * shown across the screen. That span is 0 until setDisplayMetrics picks 2 h, or the record
	 * length for RECORD, and pinching keeps it within 2 min to 24 h. Example: 1080 px over 2 h
	 * (7,200,000 ms) gives 0.00015, so one minute covers 9 px.
	 */
	private double msToPixelFactor = 1;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private SimpleDateFormat playTimeFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
	/**
	 * Span at the start of a pinch. applyScaleFactor divides this value by the finger-distance
	 * ratio, so the zoom follows the whole gesture instead of compounding on each move event.
	 */
	private float zoomStartWidth;
	/**
	 * Copy of displayWidth that setupTimeline adds to the strip width. Because it is static, all
	 * instances share it.
	 */
	private static float futureWidth;
	/**
	 * Finger distance when the second finger went down; it is the base of the pinch ratio.
	 */
	private float oldDist;
	/**
	 * X of the down event in the strip's own coordinates, subtracted from each move X to get the
	 * drag shift.
	 */
	private float xDownStart;
	/**
	 * Screen X of the down event. On release, a raw shift under 5 px counts as a tap.
	 */
	private float xDownStartRaw;
	/**
	 * Distance at which the scale was last applied. Changes under 20 px are ignored, which limits
	 * timeline rebuilds.
	 */
	private float oldMoveDist;
	private int touch_mode = ZOOM_MODE_NONE;
	private static final int ZOOM_MODE_NONE = 0;
	private static final int ZOOM_MODE_DRAG = 1;
	private static final int ZOOM_MODE_PINCH = 2;
	/**
	 * Step in milliseconds of the five-second backwards search in searchFirstRecord5SecondsBefore.
	 */
	private static final long TIMELINE_MOVE_TIME_VALUE = 1000L;	//1 sec
	/**
	 * How far and how often the timeline advances while it runs without a stream.
	 */
	private static final long TIMELINE_MOVE_TIME = 1000L;		//1 sec
	/**
	 * Delay before the timeline window is reloaded; play/pause also re-posts the refresh with it.
	 */
	private static final long TIMELINE_UPDATE_TIME = 5000L;		//5 sec
	/**
	 * Delay between the end of a drag and loading the dropped position in CAMERA mode.
	 */
	private static final long TIMELINE_LOAD_DELAY_TIME = 500L;	//0.5 sec
	public static final long FIFTEEN_SECONDS_IN_MILLIS = 15000;
	public static final long THIRTY_SECONDS_IN_MILLIS = 30000;
	public static final long ONE_MINUTE_IN_MILLIS = 60000;
	public static final long FIVE_MINUTES_IN_MILLIS = ONE_MINUTE_IN_MILLIS * 5;
	public static final long THIRTY_MINUTES_IN_MILLIS = FIVE_MINUTES_IN_MILLIS *6;
	public static final long ONE_HOUR_IN_MILLIS = THIRTY_MINUTES_IN_MILLIS * 2;
	public static final long TWO_HOURS_IN_MILLIS = ONE_HOUR_IN_MILLIS * 2;
	public static final long FOUR_HOURS_IN_MILLIS = TWO_HOURS_IN_MILLIS *2;
	public static final long SIX_HOURS_IN_MILLIS = TWO_HOURS_IN_MILLIS * 3;
	public static final long TWELVE_HOURS_IN_MILLIS = SIX_HOURS_IN_MILLIS * 2;
	public static final long TWENTYFOUR_HOURS_IN_MILLIS = TWELVE_HOURS_IN_MILLIS * 2;

	/**
	 * 7,200,000 / 60 = 120,000 ms, the smallest span a pinch can zoom to.
	 */
	private static final long MINIMUM_TIMELINE_WIDTH_IN_MILLIS = TWO_HOURS_IN_MILLIS / 60;	// 2 min
	private static final long DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS = TWO_HOURS_IN_MILLIS;
	private static final long MAXIMUM_TIMELINE_WIDTH_IN_MILLIS = TWENTYFOUR_HOURS_IN_MILLIS;
	/**
	 * 12 h. setupTimeline converts it to pixels at the current scale and adds it to the strip
	 * width, matching the 12 h windows requested for cameras.
	 */
	private static final long DEFAULT_TIMELINE_TOTAL_WIDTH_IN_MILLIS = DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS * 6;
	/**
	 * Ticks created per rebuild; recycleTimeTickViews then reuses them instead of creating new
	 * ones.
	 */
	public static final int DEFAULT_NUMBER_OF_TIMETICKS = 20;

	/**
	 * Tick views kept in time order and re-sorted after each recycle. The first and last are moved
	 * from one end to the other as the timeline scrolls.
	 */
	private LinkedList<TimeTickView> timeTickViews = new LinkedList<>();
	/**
	 * Set by the first timeline response. Until then the no-stream screen reads as loading, and
	 * that first response shows the timeline through toggleShowTimeline.
	 */
	private boolean isTimelineInitialized = false; // if false, timeline is not shown yet
	private boolean isPushToTalkActivated = false;
	private boolean isHeatmapActivated = false;
	private boolean isPeopleCounterActivated = false;
	private boolean isLivePeopleCounterActivated = false;
	/**
	 * Shared fades used by the push-to-talk, people counter and timeline transitions;
	 * onViewCreated sets them to 500 ms.
	 */
	private Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	private Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	/**
	 * Pulses the push-to-talk indicator while the microphone button is held.
	 */
	private Animation recordingAnim = new AlphaAnimation(0.0f, 1.0f);

	/**
	 * Stream protocols, RTSP before HTTP, sent with every timeline and chunk request.
	 */
	private final List<CameraURLType> protocols = Arrays.asList(CameraURLType.RTSP, CameraURLType.HTTP);

    /***********************************************************************************/
    /******************************** PLAYER CONTROLS **********************************/
    /***********************************************************************************/
    /**
	 *	Switch the player to push to talk mode: hide the timeline and toolbar buttons,
	 *	show the microphone button and record while it is pressed.
	 *	The microphone permission is requested if it is missing.
	 */
	public void activatePushToTalk() {
		// Make sure the player is live before allowing push to talk
		if (!playerManager.isLive()) {
			// Talking needs a live camera, so playback of a record is dropped first.
			goLive();
		}
		// The flag makes toggleShowTimeline refuse and makes setTimelineLive keep the live-only
		// buttons hidden. Tap-to-toggle on the video is removed further down as well.
		isPushToTalkActivated = true;
		// Passing true mutes the player and sets its volume to 0, so the camera's own sound is
		// silent while the user talks. deactivatePushToTalk turns it back on.
		togglePlayerVolume(true);
		// fade out right side btns
		timelineContainer.setAnimation(fadeOut);
		pushToTalkBtn.setAnimation(fadeOut);
		recordBtn.setAnimation(fadeOut);
		ptzBtn.setAnimation(fadeOut);
		muteBtn.setAnimation(fadeOut);
		triggerOutputBtn.setAnimation(fadeOut);
		comTypeButton.setAnimation(fadeOut);
		// fade in left side btns
		pushToTalkContainer.setAnimation(fadeIn);
		closeBtn.setAnimation(fadeIn);
		// remove gesture listener
		removeTextureViewClickListener();
		// start animations
		fadeIn.startNow();
		fadeOut.startNow();
		// toggle visibilities
		if (timelineContainer.getVisibility() == View.VISIBLE) {
			// INVISIBLE rather than GONE marks the views this method hid. deactivatePushToTalk
			// restores only INVISIBLE ones, so buttons that were GONE because the camera lacks the
			// feature stay hidden.
			timelineContainer.setVisibility(View.INVISIBLE);
		}
		pushToTalkBtn.setVisibility(View.INVISIBLE);

		if (recordBtn.getVisibility() == View.VISIBLE) {
			recordBtn.setVisibility(View.INVISIBLE);
		}
		if (ptzBtn.getVisibility() == View.VISIBLE) {
			ptzBtn.setVisibility(View.INVISIBLE);
		}
		if (muteBtn.getVisibility() == View.VISIBLE) {
			muteBtn.setVisibility(View.INVISIBLE);
		}
		if (triggerOutputBtn.getVisibility() == View.VISIBLE) {
			triggerOutputBtn.setVisibility(View.INVISIBLE);
		}
		if (comTypeButton.getVisibility() == View.VISIBLE) {
			comTypeButton.setVisibility(View.INVISIBLE);
		}
		pushToTalkContainer.setVisibility(View.VISIBLE);
		closeBtn.setVisibility(View.VISIBLE);

		// Returning true consumes the whole gesture, so the same listener receives ACTION_UP and
		// stops recording when the finger lifts.
		startMicroBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Call the task when the button is pressed
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d(TAG_LOGS, "Button micro pressed");
					// Check if we have the proper permission for Voice Record
					if (hasNoPermissions()) {
						// Without the permission a press only requests it; the user must press
						// again after granting it to start talking.
						Log.d(TAG_LOGS, "App need this permission, but it was disabled by user");
						requestPermissionsForMicrophone();
					} else {
						// We have the permission
						pushToTalkManager.initialize(camera.getCameraId());
						// The manager is initialized with the camera id on every press before the
						// button shows as pressed.
						startMicroBtn.setPressed(true);


						// Start an animation to signal recording
						recordingAnim.setDuration(1000); // duration - one second
						recordingAnim.setRepeatCount(Animation.INFINITE); // infinite repeat
						recordingAnim.setRepeatMode(Animation.REVERSE); // animation engine does it for you
						pttImageView.setAnimation(recordingAnim);
						pttImageView.setVisibility(View.VISIBLE);
						recordingAnim.startNow();
					}
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// Stop the task when the button is released
					Log.d(TAG_LOGS, "Button micro released");
					// ACTION_UP stops recording without checking the permission, so it also runs
					// after a press that only requested it.
					pushToTalkManager.stopRecording();
					startMicroBtn.setPressed(false);
					// Stop the recording animation
					recordingAnim.setRepeatCount(0);
					// A repeat count of 0 ends the endless pulse, and the indicator is hidden at
					// once.
					pttImageView.setVisibility(View.GONE);
				}
				return true;
			}
		});
	}

	/**
	 *	Only add PTZ gesture detector on the textureview as click listener
	 *	cannot be added no more, otherwise it is used to determine is
	 *	a click or swipe has been made on the screen.
     */
	public void addPTZGestureManager() {
		removeTextureViewClickListener();
		ptzManager.addPTZGestureDetector(getActivity(), textureView, camera);
	}

    /**
     *  Apply the initial mute state of the player audio.
     */
    public void configureAudio(){
        // Passes true, the same value togglePlayerVolume uses when it sets the volume to 0.
        // loadPlayer calls this only for cameras with audio input.
        audioManager.toggleMutePlayer(true);
    }

	/**
	 *	Leave push to talk mode;
	 *	show the timeline and toolbar buttons again
	 *	and restore the player volume if it was not muted
	 */
	public void deactivatePushToTalk() {
		isPushToTalkActivated = false;

		// Restores tap-to-toggle on the video, which activatePushToTalk removed.
		addTextureViewClickListener();
		// fade out left side btns
		pushToTalkContainer.setAnimation(fadeOut);
		closeBtn.setAnimation(fadeOut);
		// fade in right side btns
		timelineContainer.setAnimation(fadeIn);
		pushToTalkBtn.setAnimation(fadeIn);
		recordBtn.setAnimation(fadeIn);
		ptzBtn.setAnimation(fadeIn);
		muteBtn.setAnimation(fadeIn);
		triggerOutputBtn.setAnimation(fadeIn);
		comTypeButton.setAnimation(fadeIn);
		// start animations
		fadeIn.startNow();
		fadeOut.startNow();
		// toggle visibilities
		pushToTalkContainer.setVisibility(View.GONE);
		closeBtn.setVisibility(View.GONE);
		timelineContainer.setVisibility(View.VISIBLE);
		pushToTalkBtn.setVisibility(View.VISIBLE);
		// Only buttons that activatePushToTalk made INVISIBLE come back; GONE buttons were never
		// shown for this camera.
		if (recordBtn.getVisibility() == View.INVISIBLE) {
			recordBtn.setVisibility(View.VISIBLE);
		}
		if (ptzBtn.getVisibility() == View.INVISIBLE) {
			ptzBtn.setVisibility(View.VISIBLE);
		}
		if (muteBtn.getVisibility() == View.INVISIBLE) {
			muteBtn.setVisibility(View.VISIBLE);
		}
		if (triggerOutputBtn.getVisibility() == View.INVISIBLE) {
			triggerOutputBtn.setVisibility(View.VISIBLE);
		}
		if (comTypeButton.getVisibility() == View.INVISIBLE) {
			comTypeButton.setVisibility(View.VISIBLE);
		}
		// return audio mode to the pre-activatePushToTalk state
		if (muteBtn.isActivated()) {
			// The volume is restored only when the mute button is activated (sound on).
			togglePlayerVolume(false);
		}
	}

	/**
	 * First turns off the people counter webview or live panel, since they share the video area.
	 * It then loads the image through Volley and shows it centred without scaling.
	 */
	public void displayHeatmap(String url, ImageLoader imageLoader) {
		hideActivatedFeaturesExceptHeatmap();
		isHeatmapActivated = true;
		heatmapBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_heatmap));
		heatmapImageView.setImageUrl(url, imageLoader);
		heatmapImageView.setScaleType(ImageView.ScaleType.CENTER);
		heatmapImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the image with a bitmap aligned to the end. It changes neither isHeatmapActivated
	 * nor the view's visibility, so it only shows while the heatmap is already displayed.
	 */
	public void displayHeatmap(Bitmap heatmapUrl) {
		heatmapImageView.setImageBitmap(heatmapUrl);
		heatmapImageView.setScaleType(ImageView.ScaleType.FIT_END);
	}

	public void displayHeatmapIcon() {
		heatmapBtn.setVisibility(View.VISIBLE);
	}

	public void displayOverlay(final OverlayTO overlay) {
		// This may be called off the main thread: the drawing is posted to the UI thread and
		// skipped once the activity is gone or finishing.
		Activity activity = getActivity();

		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int width = textureView.getLayoutParams().width;
				int height = textureView.getLayoutParams().height;

				// The overlay is drawn at the size setSize gave the video, and zoom is turned off
				// so the drawing stays aligned; hideOverlay turns zoom back on.
				Drawable drawable = SVGHelper.getDrawableForOverlay(overlay, width, height);

				overlayImageView.setImageDrawable(drawable);
				overlayImageView.setVisibility(View.VISIBLE);
				textureView.disableZoom();
			}
		});
	}

	/**
	 * With withAnimation true, only the counts are refreshed. With false the panel is opened: the
	 * player goes live, the webview closes and the panel fades in.
	 */
	public void displayPeopleCounterOverlay(AttendanceInfo info, boolean withAnimation) {
		isLivePeopleCounterActivated = true;
		setValues(info);
		if (!withAnimation) {
			if (!playerManager.isLive()) {
				goLive();
			}
			if (peopleCounterWebviewContainer.getVisibility() == View.VISIBLE) {
				hidePeopleCounterWebview();
			}
			peopleCounterBtn
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_counter));
			setValues(info);
			peopleCounterOverlay.setAnimation(fadeIn);
			fadeIn.startNow();
			peopleCounterOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show the fullscreen WebView
	 *
	 * @param url
	 */
	public void displayPeopleCounterWebview(String url) {
		isPeopleCounterActivated = true; // WebView visibility變數
		// The webview replaces the live panel and the timeline, and forces landscape full screen;
		// hidePeopleCounterWebview undoes each step.
		setLoadingIndicatorVisibility(false);
		if (peopleCounterOverlay.getVisibility() == View.VISIBLE) {
			hidePeopleCounterOverlay();
		}
		peopleCounterBtn
				.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_counter));
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 强制横屏
		activityCallback.modeFullScreen();
		timelineContainer.setAnimation(fadeOut);
		fadeOut.startNow();
		if (timelineContainer.getVisibility() == View.VISIBLE) {
			timelineContainer.setVisibility(View.INVISIBLE);
		}
		peopleCounterWebviewContainer.setAnimation(fadeIn);
		fadeIn.startNow();
		// The host is stored before loading, so the auth callback set in onViewCreated can answer
		// this page's challenges.
		peopleCounterHost = url != null ? Uri.parse(url).getHost() : null;
		peopleCounterWebView.loadUrl(url);
		peopleCounterWebviewContainer.setVisibility(View.VISIBLE);
	}

	public CameraTO getCamera() {
		return camera;
	}

	public Date getCurrentTimelineTime() {
		return currentTimelineTime;
	}

	public String getDefaultCommunicationType() {
		return preferencesManager.getDirectAccessType();
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public PlayerFragmentListener getPlayerActivityCallback() {
		return activityCallback;
	}

	/**
	 * Get the current type of communication to use according to the current
	 * configuration
	 *
	 * @return
	 */
	public CommunicationType getPreferedCommunicationType() {
		// Before a player exists the fallback flag stays false; afterwards the player decides
		// whether the fallback type applies.
		boolean defineFallBackComType = false;
		if (playerManager != null) {
			defineFallBackComType = playerManager.useFallbackComType();
		}
		return directAccessManager.getCurrentComTypeToUse(defineFallBackComType, forceDirectAccessType);
	}

	/**
	 * Get the current type of communication to use according to the current
	 * configuration
	 *
	 * @return
	 */
	public String getPreferedCommunicationTypeString() {
		boolean defineFallBackComType = false;
		if (playerManager != null) {
			defineFallBackComType = playerManager.useFallbackComType();
		}
		// Same choice as getPreferedCommunicationType, returned as text for the live-stream
		// request.
		return directAccessManager.getCurrentComTypeToUse(defineFallBackComType, forceDirectAccessType).toString();
	}

	public UserDTO getUserDTO() {
		return userManager.getCurrentUser();
	}

	/**
	 * Handle the live stream retrieved for the camera and start playing it
	 *
	 * @param liveStream
	 */
	@Override
	public void handleLiveStreamWithToken(LiveStreamCameraTO liveStream) {
		// The loading flags are cleared before the attachment check, so a response that arrives
		// after detach still lets a later load start.
		isLoadingStream = false;
		isTimelineMovingWithoutStream = false;
		playerPostionAlreadyChanged = false;
		/** Only act while the Activity Callback is set and the fragment is attached */
		if (activityCallback != null && !isDetached()) {
			if (liveStream != null) {
				// The LAN flag sets the communication icon and, in play(String), decides between
				// the edge resolution and the normal one.
				playerManager.setIsLAN(liveStream.getPlayBackUrl().isLan());
				if (liveStream.getPlayBackUrl().isLan()) {
					comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_lan));
				} else {
					comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_cloud));
				}
				playerToolbarManager.setIsRecording(recordBtn, liveStream.isRecordingOnLiveView());
				// Marks the timeline live before playback starts, so a failure below can uncheck
				// the live button again.
				setTimelineLive(true);

				try {
					play(liveStream.getPlayBackUrl().getUrl());
				} catch (Exception e) {
					Log.d(TAG_LOGS, "Error during playing live stream ", e);
					setLoadingIndicatorVisibility(false);
					setNoStreamAvailableScreen(true);
					timelineGoLiveBT.setChecked(false);
					setViewPlay();
				}

				// While the heatmap is on, it is reloaded for the new stream.
				if (isHeatmapActivated) {
					heatmapManager.reloadHeatmapOverlay();
				}
			} else {
				/**  Show the no stream screen because no stream was retrieved */
				setLoadingIndicatorVisibility(false);
				setNoStreamAvailableScreen(true);
				timelineGoLiveBT.setChecked(false);
				setViewPlay();
			}
		}
	}

	public void hideHeatmap() {
		isHeatmapActivated = false;
		heatmapBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_heatmap_white));
		heatmapImageView.setVisibility(View.GONE);
	}

	public void hideOverlay() {
		overlayImageView.setVisibility(View.GONE);
		textureView.enableZoom();
	}

	public void hidePeopleCounterOverlay() {
		isLivePeopleCounterActivated = false;
		if (peopleCounterOverlay.getVisibility() == View.VISIBLE) {
			peopleCounterBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_counter_white));
			peopleCounterOverlay.setAnimation(fadeOut);
			fadeOut.startNow();
			peopleCounterOverlay.setVisibility(View.GONE);
		}
	}

	public void hidePeopleCounterWebview() {
		// Fresh tokens are obtained before the page is replaced. An auth error logs the user out
		// and leaves isPeopleCounterActivated true.
		AuthState authState = userManager.getAuthState();
		authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
			@Override
			public void execute(String accessToken, String idToken, AuthorizationException ex) {
				if (ex != null) {
					userManager.logout();
				} else {
					// The bearer header goes with the loadUrl call that replaces the page.
					String bearerAuth = "Bearer " + accessToken;
					HashMap<String, String> header = new HashMap<String, String>();
					header.put("Authorization", bearerAuth);
					isPeopleCounterActivated = false; // WebView visibility變數
					if (peopleCounterWebviewContainer.getVisibility() == View.VISIBLE) {
						peopleCounterBtn.setImageDrawable(getResources()
								.getDrawable(R.drawable.ic_people_counter_white));
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 恢复自动
						activityCallback.modeFullScreen();
						timelineContainer.setAnimation(fadeIn);
						fadeIn.startNow();
						timelineContainer.setVisibility(View.VISIBLE);
						peopleCounterWebviewContainer.setAnimation(fadeOut);
						fadeOut.startNow();
						peopleCounterWebviewContainer.setVisibility(View.GONE);
						peopleCounterWebView.loadUrl("", header);
					}
				}
			}
		});
	}

	/**
	 * CAMERA mode for a camera object already at hand; a missing streaming-params exception is
	 * caught without action.
	 */
	public void initializePlayer(CameraTO camera) {
		Log.d(TAG_LOGS, String.format("initializePlayer with camera (cameraId : %s)", camera.getCameraId()));

		this.mediaType = MediaType.CAMERA;
		if (playerManager == null) {
			try {
				createPlayerManager();
			} catch (StreamingParamsNotFoundException e) {
			}
		} else {
			Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
		}
		this.loadPlayer(camera);
	}

	/**
	 * Shows the buttons this camera supports and starts its first requests. In EVENT mode the live
	 * flag is cleared and isEventRecord is set, and the camera is stored only when no load is
	 * pending.
	 */
	public void loadPlayer(CameraTO camera) {
		Log.d(TAG_LOGS, String.format("loadPlayer with camera id : %s", camera.getCameraId()));
		if (mediaType.equals(MediaType.EVENT)) {
			setTimelineLive(false);
			if (playerManager == null) {
				try {
					createPlayerManager();
				} catch (StreamingParamsNotFoundException e) {
				}
			}
			playerManager.setIsLive(false);
			isEventRecord = true;
			if (!isLoadingStream) {
				isLoadingStream = true;
				setLoadingIndicatorVisibility(true);
				this.camera = camera;
				prepareTimelineRequest();
			}
		} else {
			// For CAMERA and RECORD the timeline request at the end runs even while a load is
			// pending; only the camera swap, the chunk reset and the button setup are guarded.
			if (!isLoadingStream) {
				isLoadingStream = true;
				setLoadingIndicatorVisibility(true);
				this.camera = camera;
				chunks = null;
				currentChunk = null;
				if (mediaType.equals(MediaType.RECORD)) {
					// A record never shows the live-only buttons.
					applyLiveConditionToButtons(false);
				} else if (camera.isPtzCompatible()) {
					ptzBtn.setVisibility(View.VISIBLE);
				}
			}
			prepareTimelineRequest();
		}
		if (camera.isAudioInputEnabled()) {
			muteBtn.setVisibility(View.VISIBLE);
			configureAudio();
		}
		// Push to talk is offered only to operators, and only for cameras with audio output.
		if (userManager.isUserInRoleOperator() && camera.isAudioOutputEnabled()) {
			pushToTalkBtn.setVisibility(View.VISIBLE);
		}
		// Both trigger buttons appear only for the two pulse output types.
		if (camera.getCameraAdvanced() != null && (OutputType.PULSE_CLOSED.equals(
				camera.getCameraAdvanced().getOutputType()) || OutputType.PULSE_OPEN.equals(camera.getCameraAdvanced().getOutputType()))) {
			triggerOutputBtn.setVisibility(View.VISIBLE);
			pttTriggerOutputBtn.setVisibility(View.VISIBLE);
		}
		if (camera.getApplications().contains("HEATMAP")) {
			heatmapManager.loadHeatmapIntervals(camera.getCameraId());
		}
		if (CameraHelper.hasPeopleCounterOrOccupancy(camera)) {
			peopleCounterBtn.setVisibility(View.VISIBLE);
		}
	}

	public void mediaCodecRestart() {
		Activity activity = getActivity();
		if (activity != null) {
			// Posts goLive to the UI thread; goLive drops the current stream and requests the live
			// stream and the timeline again.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					goLive();
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG_LOGS, "onAttach");
		// The hosting Activity must implement PlayerFragmentListener; otherwise the cast fails and
		// attachment stops with an exception.
		super.onAttach(activity);
		try {
			activityCallback = (PlayerFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("ClassCastException: Activity must implement PlayerFragmentListener!");
		}
		// Retaining the instance keeps fields such as mediaType, camera and the timeline state
		// across rotations, while the views are rebuilt in onViewCreated.
		this.setRetainInstance(true); // Retain across configuration changes

		// The handler survives a retained re-attach and is only created when onDetach has set it
		// to null.
		if (timelineHandler == null) {
			timelineHandler = new Handler();
		}
	}

	/**
	 * Shows the message as a long toast and stops the spinner; once the activity is gone nothing
	 * happens.
	 */
	public void onCameraRetrievedFailure(@StringRes int messageResId) {
		FragmentActivity activity = getActivity();

		if (activity != null) {
			Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show();
			setLoadingIndicatorVisibility(false);
		}
	}

	@Override
	public void onClick(View view) {
		// Click on an event marker: the running Runnable and playback stop, the timeline centres
		// on the marker date, and isEventRecord makes the record search look up to five seconds
		// before it.
		if (view instanceof TimelineEventMarkerView) {
			if (timelineMoveWithoutStreamRunnable != null) {
				timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
				timelineMoveWithoutStreamRunnable = null;
			}
			if (playerManager.isMediaPlayerCreated()) {
				playerManager.pauseMediaPlayer(playerManager.isLive());
			}
			Date hitDate = ((TimelineEventMarkerView) view).getMarkerDate();
			setTimelineLive(false);
			Log.d(TAG_LOGS, hitDate.toString());
			moveTimeline(hitDate);
			isEventRecord = true;
			findRecordAtPosition(hitDate);
		}
		switch (view.getId()) {
			// Go live: when already live, it retries only if the no-stream screen is showing;
			// otherwise it just asserts the live state again.
			case R.id.go_live_BT:
				timelinePlayPauseBT.isManuallyPaused = false;
				if (!playerManager.isLive()) {
					// Leaving a record or a time with no stream restarts live completely,
					// including a new timeline request.
					goLive();
				} else {
					if (noStreamAvailableScreen.getVisibility() == View.VISIBLE) {
						goLive();
					} else {
						setTimelineLive(true);
					}
				}
				break;
			case R.id.play_pause_BT:
				// With a player present and a real stream behind the timeline, the button toggles
				// playback. Pausing also re-posts the refresh Runnable.
				if (playerManager.isMediaPlayerCreated() && !isTimelineMovingWithoutStream) {
					if (playerManager.isMediaPlayerPlaying()) {
						timelinePlayPauseBT.isManuallyPaused = true;
						playerManager.pauseMediaPlayer(playerManager.isLive());

						if (timelineUpdateRunnable != null) {
							timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
						}
					} else {
						/**
						 * If the media is paused on a live stream should the timeline try to find the record and play it again
						 */
						if (playerManager.isLive()) {
							/**
							 * Load a record and stream the position where the the timebar is currently
							 */
							timelinePlayPauseBT.isManuallyPaused = true;
							Log.d(TAG_LOGS, "Timeline will try to stream the record where it was paused");
							// When the current time lies past the window end, the window is
							// reloaded first so that the lookup sees fresh records.
							try {
								if (timelineEndDate != null && currentTimelineTime != null
										&& timelineEndDate.before(currentTimelineTime)) {
									prepareTimelineRequest();
								}
								if (currentTimelineTime != null) {
									findRecordAtPosition(currentTimelineTime);
								}
							} catch (Exception e) {
								Log.e(TAG_LOGS, e.getLocalizedMessage(), e);
							}
						} else if (currentChunk != null) {
							/**
							 * Play the recorded stream again
							 */
							Log.d(TAG_LOGS, "timeline play/pause find record to play again");
							timelinePlayPauseBT.isManuallyPaused = false;
							findRecordAtPosition(currentTimelineTime);
						}

						if (timelineUpdateRunnable != null) {
							timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
						}
					}
				} else if (isTimelineMovingWithoutStream) {
					// While the timeline runs without a stream, the button starts or stops that
					// Runnable; with no time set at all it goes live.
					if (timelineMoveWithoutStreamRunnable == null) {
						if (currentTimelineTime == null) {
							goLive();
						} else {
							timelinePlayPauseBT.isManuallyPaused = false;
							updateTimeLineWithoutStream(currentTimelineTime);
							setViewPlay();
						}
					} else {
						timelinePlayPauseBT.isManuallyPaused = true;
						timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
						timelineMoveWithoutStreamRunnable = null;
						setViewPlay();
					}
				} else {
					// No player yet: play() looks up the current timeline time, or now.
					timelinePlayPauseBT.isManuallyPaused = false;
					play();
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG_LOGS, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_video_container, container, false);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG_LOGS, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.d(TAG_LOGS, "onDetach");
		// With the callback set to null, later web responses return early, since they check
		// activityCallback before touching views.
		activityCallback = null;

		if (timelineHandler != null) {
			// Every pending timeline Runnable is dropped together with the handler.
			timelineHandler.removeCallbacksAndMessages(null);
			timelineHandler = null;
		}
		super.onDetach();
	}

	@Override
	public void onPause() {
		Log.d(TAG_LOGS, "onPause");
		// The player is told the context paused; outside live mode the position is kept for
		// onResume.
		playerManager.contextPaused();

		if (!playerManager.isLive()) {
			savedCurrentTimelineTime = currentTimelineTime;
		}

		super.onPause();
	}

	/**
	 * Find the chunk of the permanent record at the current timeline time
	 * and request its stream url
	 *
	 * @param permanentRecord
	 */
	@Override
	public void onPermanentRecordRetrievedSuccessfully(RecordChunksTO permanentRecord) {
		// isInLayout is the Fragment flag for having been placed through a layout tag. Without it,
		// or without chunks, the load ends with no playback.
		if (permanentRecord == null || permanentRecord.getPlayBackChunks() == null
				|| permanentRecord.getPlayBackChunks().isEmpty() || !isInLayout()) {
			isLoadingStream = false;
			setLoadingIndicatorVisibility(false);
			return;
		}
		// Picks the chunk that strictly contains currentTimelineTime, with both begin and end
		// excluded.
		for (PlayBackChunkTO chunk : permanentRecord.getPlayBackChunks()) {
			if (currentTimelineTime != null && chunk.getBeginDate().before(currentTimelineTime)
					&& chunk.getEndDate().after(currentTimelineTime)) {

				// A seekable chunk is requested as it is and seeked afterwards. A non-seekable
				// chunk has its begin moved to the seek time, so the stream itself starts there.
				// Example: chunk 10:00 to 10:30, seek 10:12. Non-seekable: the request covers
				// 10:12 to 10:30 and the later offset is 0. Seekable: the offset is 720,000 ms.
				if (chunk.isSeekable()) {
					Log.d(TAG_LOGS, "Seekable Chunk found for seekTime. startDate: " + chunk.getBeginDate()
							+ " Chunk endDate: " + chunk.getEndDate());
				} else if (currentTimelineTime.equals(chunk.getBeginDate())) {
					Log.d(TAG_LOGS, "Non-seekable Chunk found for seekTime equals startDate: " + chunk.getBeginDate()
							+ " Chunk endDate: " + chunk.getEndDate());
				} else {
					chunk.setBeginDate(currentTimelineTime);
					Log.d(TAG_LOGS,
						  "Non-seekable Chunk found for seekTime with different startDate, stream request with modified chunk: "
								  + chunk.getBeginDate() + " Chunk endDate: " + chunk.getEndDate());
				}
				callGetPlayBackPermanentRecordUrlWS(chunk);
				// saved chunk will be used for updating PlayerTime in user
				// input playtime progress bar
				currentChunk = chunk;
				currentUrl = null;
				// The whole list is kept so that playNextChunk can continue with the next chunk.
				chunks = permanentRecord;
				return;
			}
		}
		// No chunk covers the time, so the timeline runs on without a stream.
		updateTimeLineWithoutStream(currentTimelineTime);
	}

	/**
	 * Load the camera with the retrieved url
	 *
	 * @param recordUrl
	 */
	@Override
	public void onPermanentRecordUrlRetrievedSuccessfully(RecordUrlTO recordUrl) {
		// Loading ends and the timeline leaves live mode before the attachment check.
		isLoadingStream = false;
		isTimelineMovingWithoutStream = false;
		setTimelineLive(false);

		/** Only act while the Activity Callback is set and the fragment is attached */
		if (activityCallback != null && !isDetached()) {
			playerPostionAlreadyChanged = false;
			if (recordUrl != null && recordUrl.getPlayBackUrl().getUrl() != null) {
				playerManager.setIsLAN(recordUrl.getPlayBackUrl().isLan());
				if (recordUrl.getPlayBackUrl().isLan()) {
					comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_lan));
				} else {
					comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_cloud));
				}

				currentUrl = recordUrl;

				// An existing player gets the new URL after the overlays are reset. Otherwise
				// play(String) starts playback with the resolution chosen for LAN or cloud.
				if (playerManager.isMediaPlayerCreated()) {
					timerManager.getOverlayManager().resetOverlays();
					playerManager.playMediaPlayer(recordUrl.getPlayBackUrl().getUrl());
				} else {
					try {
						play(recordUrl.getPlayBackUrl().getUrl());
					} catch (Exception e) {
						setLoadingIndicatorVisibility(false);
						setNoStreamAvailableScreen(true);
						return;
					}
				}

				// Seeks into the chunk only when the time lies strictly inside it, with the offset
				// clamped to at least 1 ms. A trimmed non-seekable chunk begins at the time
				// itself, so no seek happens.
				if (currentTimelineTime != null && currentChunk != null
						&& currentChunk.getBeginDate().before(currentTimelineTime)
						&& currentChunk.getEndDate().after(currentTimelineTime)) {
					long playerTime = currentTimelineTime.getTime() - currentChunk.getBeginDate().getTime();
					playerManager.setPlayerTime(playerTime < 1 ? 1 : playerTime);
				}

				if (isHeatmapActivated) {
					heatmapManager.reloadHeatmapOverlay();
				}
				// Live counts do not apply to a record, so the live counter mode is ended.
				if (isLivePeopleCounterActivated) {
					peopleCounterManager.deactivePeopleCounterLiveMode();
				}
			} else {
				setLoadingIndicatorVisibility(false);
				setNoStreamAvailableScreen(true);
			}
		}
	}

	public void onPlayerStopped() {
		if (touch_mode == ZOOM_MODE_NONE && !timelinePlayPauseBT.isManuallyPaused) {
			// Looks 2 s past the current position, and only when no timeline gesture is in
			// progress and the user did not pause. currentTimelineTime must be set.
			final Date date = new Date(currentTimelineTime.getTime() + 2000);
			// The lookup is posted to the UI thread because it changes views.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findRecordAtPosition(date);
				}
			});
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Any progress past 0 means frames are arriving, so the spinner goes away; reaching the
		// maximum stops the player.
		if (progress != 0) {
			setLoadingIndicatorVisibility(false);
		}
		if (progress >= seekBar.getMax()) {
			playerManager.stopMediaPlayer();
		}
	}

	/**
	 * Request the stream of the chunk of the record matching the seekTime
	 *
	 * @param recordChunks
	 */
	@Override
	public void onRecordChunksRetrievedSuccessfully(RecordChunksTO recordChunks) {
		// After detach the response is dropped, but the loading flag is cleared so that a later
		// load can start.
		if (activityCallback == null || isDetached()) {
			isLoadingStream = false;
			return;
		}
		if (recordChunks == null || recordChunks.getPlayBackChunks() == null
				|| recordChunks.getPlayBackChunks().isEmpty()) {
			isLoadingStream = false;
			setLoadingIndicatorVisibility(false);
			setNoStreamAvailableScreen(true);
			return;
		}

		// Stored before the network check, so playNextChunk still has the list when the network is
		// down at this moment.
		chunks = recordChunks;
		if (!isInLayout() || !isNetworkAvailable()) {
			showNoNetworkAlert();
			return;
		}

		/**
		 * No position is set, so the first chunk of the record is played
		 */
		if (currentTimelineTime == null) {
			// With no position set, the first chunk plays, as for a record opened from its start.
			currentChunk = recordChunks.getPlayBackChunks().get(0);
			currentUrl = null;
			callGetChunkStreamWithTokenWS(recordChunks.getRecordId(), currentChunk);

		} else {
			// Unlike the permanent-record search, here the chunk may begin exactly at the seek
			// time.
			for (PlayBackChunkTO chunk : recordChunks.getPlayBackChunks()) {
				if (currentTimelineTime != null
						&& (chunk.getBeginDate().before(currentTimelineTime)
								|| chunk.getBeginDate().equals(currentTimelineTime))
						&& chunk.getEndDate().after(currentTimelineTime)) {
					Log.d(TAG_LOGS, "Chunk found for seekTime. startDate: " + chunk.getBeginDate() + " Chunk endDate: "
							+ chunk.getEndDate());
					// Same rule as for permanent records: a non-seekable chunk is trimmed to start
					// at the seek time.
					if (chunk.isSeekable()) {
						Log.d(TAG_LOGS, "Seekable Chunk found for seekTime. startDate: " + chunk.getBeginDate()
								+ " Chunk endDate: " + chunk.getEndDate());
					} else if (currentTimelineTime.equals(chunk.getBeginDate())) {
						Log.d(TAG_LOGS,
							  "Non-seekable Chunk found for seekTime equals startDate: " + chunk.getBeginDate()
									  + " Chunk endDate: " + chunk.getEndDate());
					} else {
						chunk.setBeginDate(currentTimelineTime);
						Log.d(TAG_LOGS,
							  "Non-seekable Chunk found for seekTime with different startDate, stream request with modified chunk: "
									  + chunk.getBeginDate() + " Chunk endDate: " + chunk.getEndDate());
					}
					callGetChunkStreamWithTokenWS(recordChunks.getRecordId(), chunk);

					// saved chunk will be used for updating PlayerTime in user input playtime progress bar
					currentChunk = chunk;
					currentUrl = null;
					return;
				}
			}
			/**
			 * No chunk was found at the position where the user has set the
			 * TimeBar: a record is played from its first chunk, otherwise the
			 * timeline moves on without stream
			 */
			if (getMediaType() == MediaType.CAMERA) {
				// CAMERA and EVENT keep the timeline running without a stream; RECORD falls back
				// to its first chunk.
				updateTimeLineWithoutStream(currentTimelineTime);
			}
			if (getMediaType() == MediaType.RECORD) {
				callGetChunkStreamWithTokenWS(recordChunks.getRecordId(), recordChunks.getPlayBackChunks().get(0));
			}
			if (getMediaType() == MediaType.EVENT) {
				updateTimeLineWithoutStream(currentTimelineTime);
			}
		}
	}

	@Override
	public void onRecordChunksRetrievedFailure() {
	}

	@Override
	public void onRecordChunksUrlRetrievedFailure() {
		// A failed URL request ends on the no-stream screen.
		setLoadingIndicatorVisibility(false);
		setNoStreamAvailableScreen(true);
	}

	/**
	 * Load the camera with the retrieved chunk url
	 *
	 * @param recordUrl
	 */
	@Override
	public void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrl) {
		isLoadingStream = false;
		isTimelineMovingWithoutStream = false;
		setTimelineLive(false);

		/** Were the Activities Callback or Context still available */
		if (activityCallback != null && !isDetached()) {
			if (recordUrl != null) {
				if (recordUrl.getPlayBackUrl().getUrl() != null) {
					playerManager.setIsLAN(recordUrl.getPlayBackUrl().isLan());
					if (recordUrl.getPlayBackUrl().isLan()) {
						comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_lan));
					} else {
						comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_cloud));
					}

					currentUrl = recordUrl;

					timerManager.getOverlayManager().resetOverlays();
					// On LAN the edge resolution is preferred, with the camera's normal resolution
					// as the fallback when it is null. LAN players also receive the timeline time.
					String resolution;
					if (playerManager.isLAN()) {
						resolution = camera.getResolutionEdge();
					} else {
						resolution = camera.getResolution();
					}

					if (playerManager.isLAN()) {
						resolution = (resolution == null) ? camera.getResolution() : resolution;
						playerManager.setTimelineTime(currentTimelineTime);
					}

					playerManager.setVideoResolution(resolution);
					playerManager.playMediaPlayer(recordUrl.getPlayBackUrl().getUrl());

					/** Adjust the PlayBackTime if TimeBar was moved */
					if (currentTimelineTime != null && currentChunk != null
							&& currentChunk.getBeginDate().before(currentTimelineTime)
							&& currentChunk.getEndDate().after(currentTimelineTime)) {
						// Example: chunk from 10:00:00, timeline at 10:01:30, so setPlayerTime
						// gets 90,000.
						long playerTime = currentTimelineTime.getTime() - currentChunk.getBeginDate().getTime();
						playerManager.setPlayerTime(playerTime < 1 ? 1 : playerTime);
					}

					if (isHeatmapActivated) {
						heatmapManager.reloadHeatmapOverlay();
					}
					if (isLivePeopleCounterActivated) {
						peopleCounterManager.deactivePeopleCounterLiveMode();
					}
				} else {
					setLoadingIndicatorVisibility(false);
					setNoStreamAvailableScreen(true);
				}
			} else {
				setLoadingIndicatorVisibility(false);
				setNoStreamAvailableScreen(true);
			}
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG_LOGS, "onResume");
		super.onResume();

		// Nothing can be restored before the first camera has been loaded.
		if (camera == null) {
			return;
		}
		StreamingParamsDTO streamingParams = streamingParamsManager.getPreferedStreamingParams();
		// Without streaming params the user is told that there is no network.
		if (streamingParams == null) {
			showNoNetworkAlert();
			return;
		}

		// The player released in onStop is rebuilt on the current textureView.
		// createPlayerIfNeeded then swaps it for one with other params when playWithOtherParams is
		// set.
		if (playerManager == null) {
			try {
				createPlayerManager();
			} catch (StreamingParamsNotFoundException e) {
			}
		} else {
			playerManager.createPlayer(textureView, streamingParams);
		}
		try {
			createPlayerIfNeeded();
		} catch (StreamingParamsNotFoundException e) {
		}

		// Live playback restarts at now with a new live-stream request; a record resumes from the
		// position saved in onPause.
		if (playerManager.isLive()) {
			currentTimelineTime = new Date();
			timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
			callGetLiveStreamRESTWS();
		} else {
			if (savedCurrentTimelineTime != null) {
				findRecordAtPosition(savedCurrentTimelineTime);
			}
		}

		// For CAMERA, the refresh reloads a window that ends now.
		if (timelineUpdateRunnable == null && getMediaType() == MediaType.CAMERA) {
			timelineUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					reloadTimelineWidthEndDate(new Date());
				}
			};
			timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
		}

		// For EVENT, the window ends six hours after the event, and reloadTimelineWidthEndDate
		// clamps a future end to now. Example: event 08:00, now 10:00. The end 14:00 lies in the
		// future, so the window becomes 22:00 the day before to 10:00.
		if (timelineUpdateRunnable == null && getMediaType() == MediaType.EVENT) {
			timelineUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					reloadTimelineWidthEndDate(new Date(eventDateMillis + SIX_HOURS_IN_MILLIS));
				}
			};
			timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
		}
		if (null != playerToolbarManager) {
			playerToolbarManager.onResume();
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG_LOGS, "onStart");
		super.onStart();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		playerManager.pauseMediaPlayer(playerManager.isLive());
		setLoadingIndicatorVisibility(true);
	}

	@Override
	public void onStop() {
		Log.d(TAG_LOGS, "onStop");
		// Pending web requests are cancelled, the player is released (clearing chunk state and the
		// timeline time), and the three timeline Runnables are removed. onResume rebuilds
		// playback.
		isLoadingStream = false;
		cameraWSAsyncTasks.cancelTasks();
		recordWSAsyncTasks.cancelTasks();
		playerToolbarManager.cancelOperations();
		releaseManagers();
		releasePlayer();

		if (timelineMoveWithoutStreamRunnable != null) {
			timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
			timelineMoveWithoutStreamRunnable = null;
		}

		if (timelineDelayRunnable != null) {
			timelineHandler.removeCallbacks(timelineDelayRunnable);
			timelineDelayRunnable = null;
		}

		if (timelineUpdateRunnable != null) {
			timelineHandler.removeCallbacks(timelineUpdateRunnable);
			timelineUpdateRunnable = null;
		}

		// onDetach comes after onStop, so the callback is still set at this point.
		activityCallback.onMemoryReleased();
		/** Release the Memory for the next Instance */

		super.onStop();
	}

	@Override
	public void onTimelineRetrievedSuccessfully(CameraTimelineTO timelineTO, Date timelineBegin,
			Date timelineEnd) {
		Log.d(TAG_LOGS, "handleTimeline called at " + new Date());
		// Stores the response. The first response shows the timeline and removes the loading
		// screen.
		this.timelineTO = timelineTO;

		if (!isTimelineInitialized) {
			isTimelineInitialized = true;
			toggleShowTimeline();
			setNoStreamAvailableScreen(false);
		}
		// Clears the reload guard, so the next drag near an edge can reload again.
		isReloadingTimeline = false;
		timelineBeginDate = timelineBegin;
		timelineEndDate = timelineEnd;

		timelineRL.setOnTouchListener(this);
		if (this.timelineTO == null) {
			Log.d(TAG_LOGS, "timeline null, show timeline overlay and timeticks");
		} else {
			// The window's overlays go to TimerManager, which receives the playing time from
			// updateTimeLinePlayerTime.
			timerManager.setOverlaysToLoad(this.timelineTO.getOverlays());
			hideOverlay();
		}

		// Rebuilds ticks, record bars and markers for the new window at the current zoom.
		setupTimeline();

		if (timelineUpdateRunnable != null) {
			if (timelineHandler != null) {
				timelineHandler.removeCallbacks(timelineUpdateRunnable);
			}
			timelineUpdateRunnable = null;
		}
		// The refresh is set up again only when the window ends within two hours of now, that is,
		// when the user is near the present; older windows stay fixed.
		if (Math.abs(new Date().getTime() - timelineEndDate.getTime()) < TWO_HOURS_IN_MILLIS) {
			timelineUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					reloadTimelineWidthEndDate(new Date());
				}
			};
		}
		if (timelineHandler != null) {
			timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
		}
		// A notification opens centred on its event and searches for records up to five seconds
		// before it.
		if (isNotificationRecord) {
			moveTimeline(new Date(eventDateMillis));
			findRecordAtPosition(new Date(eventDateMillis));
		}
	}

	/**
	 *	Multi touch capabilities in this method.
	 *	It handles all timeline related touches.
	 *	Zoom in and out of the timeline. One touch to select timeline time.
	 *
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Any timeline touch turns a notification session into a normal camera session.
		if (mediaType == MediaType.EVENT) {
			setTimelineLive(false);
			eventDateMillis = -1;
			playerManager.setIsLive(false);
			mediaType = MediaType.CAMERA;
			isNotificationRecord = false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A down event also cancels a pending delayed load and the running Runnable, so a
				// new drag never competes with them.
				xDownStart = event.getX();
				xDownStartRaw = event.getRawX();
				touch_mode = ZOOM_MODE_DRAG;
				if (timelineDelayRunnable != null) {
					timelineHandler.removeCallbacks(timelineDelayRunnable);
					timelineDelayRunnable = null;
				}
				if (timelineMoveWithoutStreamRunnable != null) {
					timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
					timelineMoveWithoutStreamRunnable = null;
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger switches to pinch and stores the distance and the current span.
				oldDist = spacing(event);
				touch_mode = ZOOM_MODE_PINCH;
				zoomStartWidth = scaledTimelineVisibleWidthInMillis;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touch_mode == ZOOM_MODE_DRAG) {
					setSeekTimeBarVisibility(true);
					// The shift is the move X minus the down X in the strip's own coordinates, and
					// it is added to the strip's left margin.
					updateTimelineSelectedPosition(event.getX() - xDownStart, false);
				} else if (touch_mode == ZOOM_MODE_PINCH && event.getPointerCount() > 1) {
					setSeekTimeBarVisibility(false);
					float newDist = spacing(event);
					// Example: the fingers go from 200 px to 400 px apart, so the scale is 2 and a
					// 2 h span becomes 1 h (zoom in). A change of less than 20 px since the last
					// step does nothing.
					if (Math.abs(newDist - oldMoveDist) > 20f) {
						float scale = newDist / oldDist;
						oldMoveDist = newDist;
						applyScaleFactor(scale);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// Example: on a 1080 px screen, a tap at x 900 gives a shift of 540 - 900 = -360
				// px, which slides the tapped time to the centre.
				boolean isClick = (Math.abs(event.getRawX() - xDownStartRaw) < 5);
				if (isClick) {
					setSeekTimeBarVisibility(false);
					updateTimelineSelectedPosition(displayWidth / 2 - event.getRawX(), true);
				} else {
					if (touch_mode == ZOOM_MODE_DRAG) {
						// A finished drag loads the dropped position; a finished pinch searches
						// the current time.
						reloadAndPlayCurrentTimelineTime();
					} else {
						setSeekTimeBarVisibility(false);
						findRecordAtPosition(currentTimelineTime);
					}
				}
				touch_mode = ZOOM_MODE_NONE;
				break;
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG_LOGS, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		// Shared managers come from singletons bound to the application context. The heatmap,
		// people counter and toolbar managers are created per fragment and hold this fragment.
		ptzManager = PTZManager.getInstance(getActivity().getApplicationContext());
		userManager = UserManager.getInstance(getActivity().getApplicationContext());
		preferencesManager = PreferencesManager.getInstance(getActivity().getApplicationContext());
		videoPlayerManager = VideoPlayerManager.getInstance(getActivity().getApplicationContext());
		directAccessManager = DirectAccessManager.getInstance(getActivity().getApplicationContext());
		audioManager = VPAudioManager.getInstance(getActivity().getApplicationContext());
		pushToTalkManager = PushToTalkManager.getInstance(getActivity().getApplicationContext());
		heatmapManager = new HeatmapManager(this);
		peopleCounterManager = new PeopleCounterManager(this);
		playerToolbarManager = new PlayerToolbarManager(this, heatmapManager, peopleCounterManager,
														getActivity().getApplicationContext());
		// TimerManager is obtained with this fragment.
		timerManager = TimerManager.getInstance(this);
		cameraWSAsyncTasks = new CameraWSAsyncTasks(getActivity().getApplicationContext());
		recordWSAsyncTasks = new RecordWSAsyncTasks(getActivity().getApplicationContext());

		fadeOut.setDuration(500);
		fadeIn.setDuration(500);

		textureView = view.findViewById(R.id.smartMediaPlayerSurface);
		backgroundView = view.findViewById(R.id.camera_fragment_layout);
		// Both the video and its background toggle the timeline on tap.
		addTextureViewClickListener();

		overlayImageView = view.findViewById(R.id.overlayImageView);
		overlayImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		heatmapImageView = view.findViewById(R.id.heatmapImageView);
		heatmapImageView.setDefaultImageResId(R.drawable.ic_hourglass_white);

		pttImageView = view.findViewById(R.id.pttImageView);

		// A final local, so the anonymous WebViewClient below can reach the manager.
		final PeopleCounterManager counterManager = peopleCounterManager;

		peopleCounterWebView = view.findViewById(R.id.peopleCounterWebview);

		WebSettings webSettings = peopleCounterWebView.getSettings();
		// 启用JavaScript
		webSettings.setJavaScriptEnabled(true);
		// JavaScript is enabled and the cache is cleared each time the view is created.
		peopleCounterWebView.clearCache(true);
		// 当需要从一个网页跳转到另一个网页时，目标网页仍然在当前WebView中显示，而不是打开系统浏览器
		peopleCounterWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Page load errors are passed on to the people counter manager.
				Log.e(TAG_LOGS, "onReceivedError");
				super.onReceivedError(view, request, error);
				counterManager.manageWebappError();
			}

			/**
			 * Auth for peopleCounterWebView
			 */
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				Log.v(TAG_LOGS, "onReceivedHttpAuthRequest");
				// The current user's name and password are sent only to the host stored by
				// displayPeopleCounterWebview.
				if (host != null && host.equalsIgnoreCase(peopleCounterHost)) {
					handler.proceed(userManager.getCurrentUser().getUser(), userManager.getCurrentUser().getPassword());
				}
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				Log.v(TAG_LOGS, "onReceivedHttpError");
				super.onReceivedHttpError(view, request, errorResponse);
			}
		});

		loadingIndicator = view.findViewById(R.id.loadingIndicator);
		blackScreen = view.findViewById(R.id.black_screen);
		noStreamAvailableScreen = view.findViewById(R.id.no_record_available_screen);
		noStreamAvailableTextView = view.findViewById(R.id.no_record_available_textview);
		peopleCounterOverlay = view.findViewById(R.id.people_counter_overlay);
		peopleCounterWebviewContainer = view.findViewById(R.id.peopleCounterWebviewContainer);
		pushToTalkContainer = view.findViewById(R.id.push_to_talk_container);
		startMicroBtn = view.findViewById(R.id.push_to_talk_btn);

        pcInTextView = view.findViewById(R.id.people_counter_live_in_text_view);
        pcOutTextView = view.findViewById(R.id.people_counter_live_out_text_view);
        pcOccupancyTextView = view.findViewById(R.id.people_counter_live_occupancy_text_view);

		seekBar = view.findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);

		timelineContainer = view.findViewById(R.id.timeline_layout);
		timelineRL = view.findViewById(R.id.timeline_RL);
		timelineOverlayRL = view.findViewById(R.id.static_timeline_overlay);
		timelinePlayTimeTV = view.findViewById(R.id.timeline_play_time_TV);

		seekTimeWindowRL = view.findViewById(R.id.seek_RL);
		seekTimeTimeTV = view.findViewById(R.id.seek_time_TV);
		seekTimeDateTV = view.findViewById(R.id.seek_date_TV);

		// Play/pause and go-live are handled in onClick above.
		this.timelinePlayPauseBT = new PlayPauseBtn(view.findViewById(R.id.play_pause_BT));
		this.timelinePlayPauseBT.imgBtn.setOnClickListener(this);

		this.timelineGoLiveBT = view.findViewById(R.id.go_live_BT);
		this.timelineGoLiveBT.setOnClickListener(this);

		toolbar = view.findViewById(R.id.player_toolbar);
		closeBtn = view.findViewById(R.id.player_toolbar_close_btn);
		// Every toolbar button routes its click to playerToolbarManager.
		closeBtn.setOnClickListener(playerToolbarManager);
		recordBtn = view.findViewById(R.id.player_toolbar_record_btn);
		recordBtn.setOnClickListener(playerToolbarManager);
		muteBtn = view.findViewById(R.id.player_toolbar_mute_btn);
		muteBtn.setOnClickListener(playerToolbarManager);
		ptzBtn = view.findViewById(R.id.player_toolbar_ptz_btn);
		ptzBtn.setOnClickListener(playerToolbarManager);
		triggerOutputBtn = view.findViewById(R.id.player_toolbar_trigger_output_btn);
		triggerOutputBtn.setOnClickListener(playerToolbarManager);
		pttTriggerOutputBtn = view.findViewById(R.id.ptt_trigger_output_btn);
		pttTriggerOutputBtn.setOnClickListener(playerToolbarManager);
		pushToTalkBtn = view.findViewById(R.id.player_toolbar_push_to_talk_btn);
		pushToTalkBtn.setOnClickListener(playerToolbarManager);
		heatmapBtn = view.findViewById(R.id.player_toolbar_heatmap_btn);
		heatmapBtn.setOnClickListener(playerToolbarManager);
		peopleCounterBtn = view.findViewById(R.id.player_toolbar_people_counter_btn);
		peopleCounterBtn.setOnClickListener(playerToolbarManager);
		comTypeButton = view.findViewById(R.id.timeline_com_type_btn);

		// After a rotation, the retained instance keeps mediaType, so a record or event view is
		// rebuilt without the live-only buttons.
		if (this.getMediaType() == MediaType.RECORD || this.getMediaType() == MediaType.EVENT) {
			applyLiveConditionToButtons(false);
		}

		this.playerPostionAlreadyChanged = false;
		streamingParamsManager = new StreamingParamsManagerServiceImpl(getActivity().getApplicationContext());
		playWithOtherParams = false;
		isEventRecord = false;
		// Users who may only view live never see the timeline or the toolbar.
		if (userManager.isUserLiveViewerOnly()) {
			hideTimeline();
		}

		// Starts on the no-stream screen, which reads as loading until the first timeline
		// response.
		this.setNoStreamAvailableScreen(true);
	}

	public void playNextChunk() {
		// Nothing can advance without a chunk list and a current chunk.
		if (chunks == null || currentChunk == null) {
			return;
		}
		// indexOf locates the current chunk; -1, for a chunk not in this list, is handled like the
		// end of the list.
		int chunkIndex = chunks.getPlayBackChunks().indexOf(currentChunk);
		if (chunkIndex > -1 && chunkIndex + 1 < chunks.getPlayBackChunks().size()) {
			// While offline the chunk state is cleared and the user is alerted instead of
			// requesting a URL.
			if (isDetached() || !isNetworkAvailable()) {
				currentChunk = null;
				currentUrl = null;
				showNoNetworkAlert();
				return;
			}
			setLoadingIndicatorVisibility(true);
			currentChunk = chunks.getPlayBackChunks().get(chunkIndex + 1);
			currentUrl = null;

			// A record id of 0 marks a permanent record, which has its own URL request.
			if (0 == chunks.getRecordId()) {
				callGetPlayBackPermanentRecordUrlWS(currentChunk);
			} else {
				callGetChunkStreamWithTokenWS(chunks.getRecordId(), currentChunk);
			}
		} else {
			currentChunk = null;
			currentUrl = null;

			setLoadingIndicatorVisibility(false);

			/**
			 * If there is no chunk, it means we are at the end of the record
			 * and we have to call the search for record, so that it starts with
			 * the last record If there is no record before current time search
			 * will update the timeline without record
			 */
			if (getMediaType() == MediaType.CAMERA || getMediaType() == MediaType.EVENT) {
				// At the end of the list, a camera or event jumps 5 s past the last chunk's end
				// and searches again, so the next record plays or the timeline runs on; a RECORD
				// simply stops. Example: the last chunk ends 10:30:00, so the search is at
				// 10:30:05.
				PlayBackChunkTO lastChunk = chunks.getPlayBackChunks().get(chunks.getPlayBackChunks().size() - 1);
				currentTimelineTime = new Date(lastChunk.getEndDate().getTime() + 5000);
				findRecordAtPosition(currentTimelineTime);
			}
		}
	}

	/**
	 * Play again with other streaming params, using the given url
	 * or the current timeline position if it is null.
	 *
	 * @param url
	 */
	public void playWithOtherParams(final String url) {
		// Does nothing once the view is gone.
		if (getView() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoadingIndicatorVisibility(true);
				// With the flag set, play(String) rebuilds the player with other params; without a
				// URL the current position is looked up again.
				playWithOtherParams = true;
				try {
					if (url != null) {
						play(url);
					} else {
						play();
					}
				} catch (Exception e) {
					setNoStreamAvailableScreen(true);
					setLoadingIndicatorVisibility(false);
				}
			}
		});
	}

	public void playerEndReached() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Records, events and non-live camera playback continue with the next chunk; a
				// live stream that ends releases the player.
				if (getMediaType() == MediaType.RECORD || getMediaType() == MediaType.EVENT
						|| (getMediaType() == MediaType.CAMERA && !playerManager.isLive())) {
					setLoadingIndicatorVisibility(true);
					playNextChunk();
					Log.v(TAG_LOGS, "EventHandler MediaPlayerEndReached for Record try to play next Chunk");
				} else {
					releasePlayer();
					Log.v(TAG_LOGS, "EventHandler MediaPlayerEndReached for LiveStream");
				}
				// The position update counts from the chunk chosen above, and the loading indicator
				// stays as that choice left it
				boolean loading = loadingIndicator.getVisibility() == View.VISIBLE;
				playerPositionChanged();
				setLoadingIndicatorVisibility(loading);
			}
		});
	}

	public void playerPositionChanged() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// First call after a start: the screens are removed, the pause icon shows and the
				// spinner is hidden.
				if (!playerPostionAlreadyChanged) {
					setBlackScreen(false);
					setNoStreamAvailableScreen(false);
					setViewPause();
					setLoadingIndicatorVisibility(false);
					// Set after setViewPause, because setViewPause resets the flag. In the
					// opposite order the first-frame work would repeat on every call.
					playerPostionAlreadyChanged = true;
					// If the user paused before the stream started, it stays paused and the
					// timeline refresh stops.
					if (timelinePlayPauseBT.isManuallyPaused && playerManager.isMediaPlayerPlaying()) {
						playerManager.pauseMediaPlayer(playerManager.isLive());
						if (timelineUpdateRunnable != null) {
							timelineHandler.removeCallbacks(timelineUpdateRunnable);
						}
					}
				}
				setLoadingIndicatorVisibility(false);
				// Every call moves the timeline to the player position.
				updateTimeLinePlayerTime();
			}
		});
	}

	public void releasePlayer() {
		// Chunk state and the timeline time are cleared as well, so the next playback needs a new
		// lookup.
		Log.d(TAG_LOGS, "The player will be released");
		if (playerManager != null) {
			playerManager.releasePlayer();
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		currentChunk = null;
		chunks = null;
		currentTimelineTime = null;
	}

	public void removePTZGestureManager() {
		ptzManager.removePTZGestureDetector();
		addTextureViewClickListener();
	}

	/**
	 * Request the live stream again to renew its token
	 */
	public void renewLiveStream() {
		callGetLiveStreamRESTWS();
	}

	public void resizeTextureView() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getView() == null) {
					return;
				}
				int width = getView().getWidth();
				int height = getView().getHeight();
				// Only a real size change rebuilds the timeline, because msToPixelFactor depends
				// on the width, for example after a rotation from 1080 px to 1920 px wide.
				if (width != fragmentWidth || height != fragmentHeight) {
					Log.d(TAG_LOGS, "onGlobalLayout, changing SurfaceSize to width: " + width + " height: " + height);
					activityCallback.modeFullScreen();
					fragmentWidth = width;
					fragmentHeight = height;
					setupTimeline();
				}
			}
		});
	}

	public void setBlackScreen(boolean visibility) {
		blackScreen.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * Show or hide the loading indicator on the UI thread
	 */
	public void setLoadingIndicatorVisibility(final boolean visibility) {
		// This may be called from worker threads: the change is posted to the UI thread, and
		// nothing happens once the view is gone.
		if (getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (visibility) {
						loadingIndicator.setVisibility(View.VISIBLE);
					} else {
						loadingIndicator.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	public void setNoStreamAvailableScreen(final boolean visibility) {
		Activity activity = getActivity();

		// Returns without action once the fragment is detached.
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The text reads as loading before the first timeline. Afterwards it depends on
				// LAN or cloud and on live or record, and with no player yet the text is left
				// unchanged.
				if (!isTimelineInitialized) {
					noStreamAvailableTextView.setText(R.string.player_is_loading);
				} else if (playerManager != null) {
					if (playerManager.isLAN()) {
						if (playerManager.isLive()) {
							noStreamAvailableTextView.setText(R.string.no_lan_live_stream_available);
						} else {
							noStreamAvailableTextView.setText(R.string.no_lan_record_stream_available);
						}
					} else {
						if (playerManager.isLive()) {
							noStreamAvailableTextView.setText(R.string.no_live_available);
						} else {
							noStreamAvailableTextView.setText(R.string.no_record_available);
						}
					}
				}
				noStreamAvailableScreen.setVisibility(visibility ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void setOrientation(int rotation) {
		if (playerManager != null) {
			playerManager.setAdjustVideo(false);
			playerManager.setOrientation(rotation);
		}
	}

	/**
	 * Determine the textureView surface size
	 *
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		if (getView() == null) {
			return;
		}
		// store video size
		mVideoWidth = width;
		mVideoHeight = height;
		// The size reaches ptzManager before the check below, so PTZ gestures get it even when it
		// is unusable for layout.
		ptzManager.setVideoWidth(mVideoWidth);
		ptzManager.setVideoHeight(mVideoHeight);

		// An area of 0 or 1 means there is no real size yet, so the layout is left alone.
		if (mVideoWidth * mVideoHeight <= 1) {
			return;
		}
		// get screen size
		int w = getView().getMeasuredWidth();
		int h = getView().getMeasuredHeight();
		boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// Width and height are swapped when they disagree with the configured orientation, which
		// covers measurements taken before the view was laid out again after a rotation.
		if ((w > h && isPortrait) || (w < h && !isPortrait)) {
			int i = w;
			w = h;
			h = i;
		}

		float videoAR = (float) mVideoWidth / (float) mVideoHeight;
		float screenAR = (float) w / (float) h;

		// Fits inside the view and keeps the video aspect ratio. Example: 1920×1080 video (1.78)
		// in a 1080×2000 portrait view (0.54) gives a height of 1080 / 1.78 ≈ 607 px. In a
		// 2000×1080 landscape view (1.85) the width becomes 1080 × 1.78 ≈ 1920 px.
		if (screenAR < videoAR) {
			h = (int) (w / videoAR);
		} else {
			w = (int) (h * videoAR);
		}

		// The params are prepared here and applied on the UI thread. Overlay and heatmap get the
		// same bounds, so their drawings line up with the video.
		final ViewGroup.LayoutParams lp = textureView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textureView.setLayoutParams(lp);
				textureView.invalidate();
				overlayImageView.setMinimumWidth(lp.width);
				overlayImageView.setMaxWidth(lp.width);
				overlayImageView.setMinimumHeight(lp.height);
				overlayImageView.setMaxHeight(lp.height);
				heatmapImageView.setMinimumWidth(lp.width);
				heatmapImageView.setMaxWidth(lp.width);
				heatmapImageView.setMinimumHeight(lp.height);
				heatmapImageView.setMaxHeight(lp.height);
			}
		});
	}

	public void setViewPause() {
		// Skipped after detach. It also resets the first-position flag, so the next
		// playerPositionChanged does its first-frame work again.
		if (activityCallback != null) {
			timelinePlayPauseBT.imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
			playerPostionAlreadyChanged = false;
		}
	}

	public void setViewPlay() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (activityCallback != null) {
					timelinePlayPauseBT.imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
					playerPostionAlreadyChanged = false;
				}
			}
		});
	}

	public void togglePlayerVolume(boolean enable) {
		// true mutes the player and sets the volume to 0; false unmutes it and sets 100.
		audioManager.toggleMutePlayer(enable);
        playerManager.setPlayerVolume(enable ? 0 : 100);
	}

	/**
	 * Update the timeLine in relation to the Player-Position
	 */
	public void updateTimeLinePlayerTime() {
		// Without a current chunk the timeline is shown as live.
		if (currentChunk == null) {
			setTimelineLive(true);
		}
		// Real playback now drives the timeline, so the self-running Runnable stops.
		if (timelineMoveWithoutStreamRunnable != null) {
			timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
			timelineMoveWithoutStreamRunnable = null;
		}
		if (playerManager.isLive()) {
			/** Update the Time so that the user see the Seconds running */
			currentTimelineTime = new Date();
			timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
			moveTimeline(currentTimelineTime);
		} else if (currentChunk != null) {
			/** Update the Time of the PlayTime */
			currentTimelineTime = new Date(currentChunk.getBeginDate().getTime() + playerManager.getPlayerTime());
			// Example: the chunk begins 10:00:00 and the player reports 90,000 ms, so the timeline
			// shows 10:01:30.
			timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
			moveTimeline(currentTimelineTime);
		}
		// When not live and with no chunk, the previous time is kept, so it has to be set already.
		timerManager.setCurrentTimelineTime(currentTimelineTime.getTime());
	}

	/**
	 * CAMERA mode by id; the player manager loads the camera.
	 */
	public void initializePlayer(long cameraId) {
		Log.d(TAG_LOGS, String.format("initializePlayer with camera Id : %s", cameraId));

		this.mediaType = MediaType.CAMERA;
		if (playerManager == null) {
			try {
				createPlayerManager();
			} catch (StreamingParamsNotFoundException e) {
			}
		} else {
			Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
		}
		playerManager.loadCamera(cameraId);
	}

	/**
	 * EVENT mode. The notification flag makes the first timeline response jump to the event.
	 */
	public void initializePlayer(long cameraId, long eventDateMillis) {
		Log.d(TAG_LOGS, String.format("initializePlayer with camera Id : %s an Date : %s", cameraId, eventDateMillis));

		this.mediaType = MediaType.EVENT;
		isNotificationRecord = true;
		this.eventDateMillis = eventDateMillis;
		if (playerManager == null) {
			try {
				createPlayerManager();
			} catch (StreamingParamsNotFoundException e) {
			}
		} else {
			Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
		}
		playerManager.loadCamera(cameraId);
	}

	/**
	 * RECORD mode. The record supplies the camera id, and later the window and the chunk request.
	 */
	public void initializePlayer(RecordTO recordTO) {
		Log.d(TAG_LOGS, String.format("initializePlayer with record (CameraId : %s)", recordTO.getCameraId()));

		this.mediaType = MediaType.RECORD;
		this.recordTO = recordTO;
		if (playerManager == null) {
			try {
				createPlayerManager();
			} catch (StreamingParamsNotFoundException e) {
			}
		} else {
			Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
		}
		playerManager.loadCamera(Long.valueOf(recordTO.getCameraId()));
	}

	/**
	 * onPlayerStopped, playerPositionChanged and updateTimeLineWithoutStream read the flag, so
	 * automatic restarts respect a pause by the user; go-live and some play paths clear it.
	 */
	private class PlayPauseBtn {
		public ImageButton imgBtn;
		public boolean isManuallyPaused = false;

		public PlayPauseBtn(ImageButton imgBtn) {
			this.imgBtn = imgBtn;
		}
	}

	/**
	 * check if the record audio permission was disabled by the user
	 */
	private boolean hasNoPermissions() {
		// Check if we have the record audio permission
		int res = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
		return res != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 *	Add a click listener to the textureview and the background
	 *	which toggles the visibility of the timeline container
	 */
	private void addTextureViewClickListener() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				toggleShowTimeline();
			}
		};
		textureView.setOnClickListener(clickListener);
		backgroundView.setOnClickListener(clickListener);
	}

	private void applyScaleFactor(float scale) {
		// Example: starting from 2 h, a scale of 0.05 gives 40 h, clamped to 24 h; a scale of 100
		// gives 72 s, clamped to 2 min.
		scaledTimelineVisibleWidthInMillis = zoomStartWidth / scale;
		if (scaledTimelineVisibleWidthInMillis > MAXIMUM_TIMELINE_WIDTH_IN_MILLIS) {
			scaledTimelineVisibleWidthInMillis = MAXIMUM_TIMELINE_WIDTH_IN_MILLIS;
		}
		if (scaledTimelineVisibleWidthInMillis < MINIMUM_TIMELINE_WIDTH_IN_MILLIS) {
			scaledTimelineVisibleWidthInMillis = MINIMUM_TIMELINE_WIDTH_IN_MILLIS;
		}
		Log.d(TAG_LOGS, "calculateScaleFactor scaledTimelineVisibleWidthInMinutes: "
				+ scaledTimelineVisibleWidthInMillis / 1000f / 60f);
		// Rebuilds the timeline with the new msToPixelFactor.
		setupTimeline();
	}

	private void callGetLiveStreamRESTWS() {
		// Live streams are requested over RTSP only; when offline the alert is shown instead.
		if (isNetworkAvailable()) {
			playerManager.getLiveStreamCamera(camera.getCameraId(), CameraURLType.RTSP, getPreferedCommunicationTypeString());
		} else {
			showNoNetworkAlert();
		}
	}

	/**
	 * Get the chunks of the given permanent record
	 *
	 * @param permanentRecord
	 */
	private void callGetPlayBackPermanentRecordChunksWS(RecordTO permanentRecord) {
		// Used for records whose id is 0, with the protocols list and the current communication
		// type.
		cameraWSAsyncTasks
			.getPlayBackPermanentRecord(camera.getCameraId(), permanentRecord, getPreferedCommunicationType(), protocols,
										PlayerFragment.this);
	}

	/**
	 * Get the permanent record stream from the given chunk
	 */
	private void callGetPlayBackPermanentRecordUrlWS(PlayBackChunkTO chunk) {
		cameraWSAsyncTasks.getPlayBackPermanentRecordUrl(camera.getCameraId(), chunk, getPreferedCommunicationType(),
														 PlayerFragment.this);
	}

	/**
	 * Get (RequestChunks of record) from server
	 *
	 * @param recordTO
	 */
	private void callGetRecordChunksWS(RecordTO recordTO) {
		// When detached or offline, the alert is shown instead of sending a request.
		if (isDetached() || !isNetworkAvailable()) {
			showNoNetworkAlert();
			return;
		}
		recordWSAsyncTasks.getPlayBackRecordChunks(recordTO.getRecordId(), protocols, getPreferedCommunicationType(),
												   PlayerFragment.this);
	}

	/**
	 * Get (requestDates of timeline) from server
	 */
	private void callGetTimelineWS(Date dateBegin, Date dateEnd) {
		Log.d(TAG_LOGS, "prepareTimelineRequest Date start: " + DateHelper.dateToDateWSString(dateBegin));
		Log.d(TAG_LOGS, "prepareTimelineRequest Date end: " + DateHelper.dateToDateWSString(dateEnd));

		cameraWSAsyncTasks.getTimeline(camera, dateBegin, dateEnd, protocols, PlayerFragment.this);
	}

	/**
	 * Get the stream if a chunk of a record is found
	 *
	 * @param chunk
	 */
	private void callGetChunkStreamWithTokenWS(long recordId, PlayBackChunkTO chunk) {
		recordWSAsyncTasks.getPlayBackRecordUrl(recordId, chunk, getPreferedCommunicationType(), PlayerFragment.this);
	}

	private boolean createPlayerIfNeeded() throws StreamingParamsNotFoundException {
		// Acts only with playWithOtherParams set: the old player is released and a new one
		// created. false means creation left no manager, for example when offline.
		if (playWithOtherParams) {
			releasePlayer();
			if (playerManager == null || playWithOtherParams) {
				createPlayerManager();
			}
			return playerManager != null;
		}
		return true;
	}

	private void createPlayerManager() throws StreamingParamsNotFoundException {
		Log.d(TAG_LOGS, "createPlayerManager");

		// Uses the preferred params unless other params are requested. When offline nothing is
		// created, and playerManager keeps its current value.
		StreamingParamsDTO streamingParams = streamingParamsManager.getPreferedStreamingParams();

		if (isNetworkAvailable()) {
			if (playWithOtherParams) {
				try {
					streamingParams = streamingParamsManager.getAnotherStreamingParams();
				} catch (StreamingParamsNotFoundException e) {
					// With no other params available, the preferred ones from above stay in use;
					// for a LAN player the exception is rethrown.
					Log.e(TAG_LOGS, "Unable to retrieve another streaming params -> used the prefered ones", e);
					playWithOtherParams = true;
					streamingParamsManager.getPreferedStreamingParams();

					if (playerManager.isLAN()) {
						throw e;
					}
				}
			}

			if (getMediaType() != null && getMediaType() != MediaType.CAMERA) {
				playerManager = videoPlayerManager
					.createPlayer(this, textureView, streamingParams, false);
			} else {
				// A new camera player takes over the LAN flag of the player it replaces; record
				// and event players get no LAN flag here.
				boolean isLan;
				if (playerManager != null) {
					isLan = playerManager.isLAN();
				} else {
					isLan = false;
				}
				playerManager = videoPlayerManager
					.createPlayer(this, textureView, streamingParams, true);
				playerManager.setIsLAN(isLan);
			}
		}
	}

	private void createTimeTickViews(Calendar time, long milliseconds) {
		// Removes every child after the first, so it must run before the record bars and markers
		// are added.
		timeTickViews.clear();
		removeTimeTicksFromTimeline();

		for (int i = 0; i < DEFAULT_NUMBER_OF_TIMETICKS; i++) {
			TimeTickView timeTickView = new TimeTickView(getActivity());

			Date tickTime = new Date(time.getTimeInMillis() + i * milliseconds);
			timeTickView.setTime(tickTime.getTime());
			float halfWidthOfTimeTickView = getResources().getDimension(R.dimen.timeline_timetick_textview_half_width);

			// The label is centred on its time. Example: a tick one hour after the window begin,
			// at 0.00015 px/ms, sits at 540 px minus half the label width.
			timeTickView.setPosition((int) Math.round(
				(tickTime.getTime() - timelineBeginDate.getTime()) * msToPixelFactor - halfWidthOfTimeTickView));

			timeTickViews.add(timeTickView);

			timelineRL.addView(timeTickView);
		}
	}

	/**
	 * Find Record/Chunk-Stream for the given seekTime
	 *
	 * @param seekTime
	 */
	private void findRecordAtPosition(Date seekTime) {
		// A null time is ignored.
		if (seekTime == null) {
			return;
		}

		if (getMediaType() == MediaType.CAMERA) {
			// Example: at 12:00:00, a seek to 11:59:45 is 15 s away, under 30 s, so live plays
			// instead of a record.
			if (Math.abs((new Date().getTime()) - seekTime.getTime()) < THIRTY_SECONDS_IN_MILLIS) {
				goLive();
				return;
			}
			if (timelineTO == null) {
				updateTimeLineWithoutStream(seekTime);
				return;
			}

			// After a marker click the search steps back up to five seconds; otherwise the first
			// record that strictly contains the time is taken. Records without an end date never
			// match here.
			boolean playWithPermanentRecord = isEventRecord ? searchFirstRecord5SecondsBefore(seekTime) : false;
			if (!isEventRecord) {
				// Found a record
				for (RecordTO record : timelineTO.getRecords()) {
					if (new Date(record.getBeginDate()).before(seekTime)
							&& record.getEndDate() != null && new Date(
							record.getEndDate()).after(seekTime)) {
						Log.d(TAG_LOGS, "found record for seekTime with recordId: " + record.getRecordId());

						setNoStreamAvailableScreen(false);
						currentTimelineTime = seekTime;
						setLoadingIndicatorVisibility(true);
						// A record id of 0 uses the permanent-record chunk request.
						if (0 == record.getRecordId()) {
							callGetPlayBackPermanentRecordChunksWS(record);
						} else {
							callGetRecordChunksWS(record);
						}
						playWithPermanentRecord = true;
						break;
					}
				}
			}

			// With no record found, the timeline runs without a stream; a found record ends marker
			// mode.
			if (!playWithPermanentRecord) {
				updateTimeLineWithoutStream(seekTime);
			} else {
				isEventRecord = false;
			}
		}

		if (getMediaType() == MediaType.EVENT) {
			// FIVE_MINUTES_IN_MILLIS / 60 is 5,000 ms, so an event seek within 5 s of the window
			// end goes live.
			if (Math.abs((timelineEndDate.getTime()) - seekTime.getTime()) < FIVE_MINUTES_IN_MILLIS / 60) {
				goLive();
				return;
			}
			if (timelineTO == null) {
				updateTimeLineWithoutStream(seekTime);
				return;
			}

			boolean playWithPermanentRecord = isNotificationRecord
					? searchFirstRecord5SecondsBefore(seekTime) : false;

			if (!isNotificationRecord) {
				// Found a record
				for (RecordTO record : timelineTO.getRecords()) {
					if (new Date(record.getBeginDate()).before(seekTime) && record.getEndDate() != null
							&& new Date(record.getEndDate()).after(seekTime)) {
						Log.d(TAG_LOGS, "found record for seekTime with recordId: " + record.getRecordId());

						currentTimelineTime = seekTime;
						setLoadingIndicatorVisibility(true);
						if (0 == record.getRecordId()) {
							callGetPlayBackPermanentRecordChunksWS(record);
						} else {
							callGetRecordChunksWS(record);
						}
						playWithPermanentRecord = true;
						break;
					}
				}
			}

			if (!playWithPermanentRecord) {
				updateTimeLineWithoutStream(seekTime);
			} else {
				isNotificationRecord = false;
			}
		}

		// RECORD mode only works on chunks already loaded; a time outside every chunk does
		// nothing.
		if (getMediaType() == MediaType.RECORD) {
			if (chunks == null || chunks.getPlayBackChunks() == null || chunks.getPlayBackChunks().isEmpty()) {
				return;
			}
			// Seek inside the current chunk. Example: chunk from 10:00:00, seek 10:05:00, offset
			// 300,000 ms; an offset of 0 is sent as 1.
			if (currentChunk != null && seekTime.after(currentChunk.getBeginDate())
					&& seekTime.before(currentChunk.getEndDate())) {
				play();
				// Calculate the playerTime and adjust the PlayerTime of the
				// MediaPlayer
				long playerTime = seekTime.getTime() - currentChunk.getBeginDate().getTime();
				playerManager.setPlayerTime(playerTime == 0 ? 1 : playerTime);
				Log.v(TAG_LOGS, "found seekTime in current chunk!");
				return;
			}

			for (PlayBackChunkTO chunk : chunks.getPlayBackChunks()) {
				if (chunk.getBeginDate().before(seekTime) && chunk.getEndDate().after(seekTime)) {
					Log.v(TAG_LOGS, "found seekTime in other chunk!");
					currentChunk = chunk;
					currentUrl = null;
					currentTimelineTime = seekTime;
					callGetChunkStreamWithTokenWS(chunks.getRecordId(), chunk);
					return;
				}
			}
		}
	}

	private Date getDateFromMarginPosition(int position) {
		long dateMillis;
		// Inverse of calculateLeftMarginFromDate: time = begin − margin / factor + half the
		// visible span. Example: factor 0.00015 and margin −540 px give begin + 3,600,000 +
		// 3,600,000 ms = begin + 2 h.
		if (getMediaType() == MediaType.CAMERA) {
			dateMillis = Math.round(
					-position / msToPixelFactor + timelineBeginDate.getTime() + scaledTimelineVisibleWidthInMillis / 2.0);
		} else {
			// Other modes use half the window length. It equals half the visible span while the
			// zoom stays at its default, the record length for RECORD or 2 h for the 2 h event
			// window.
			dateMillis = Math.round(-position / msToPixelFactor + timelineBeginDate.getTime() + (
					timelineEndDate.getTime() - timelineBeginDate.getTime()) / 2.0);
		}
		return new Date(dateMillis);
	}

	private void goLive() {
		setTimelineLive(true);
		// Leaving a record or event resets the zoom to 2 h.
		if (mediaType != MediaType.CAMERA) {
			mediaType = MediaType.CAMERA;
			scaledTimelineVisibleWidthInMillis = TWO_HOURS_IN_MILLIS;
		}

		// With the time cleared, setupTimeline centres on the window end.
		currentTimelineTime = null;
		playerManager.stopMediaPlayer();

		if (timelineHandler != null && timelineMoveWithoutStreamRunnable != null) {
			timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
			timelineMoveWithoutStreamRunnable = null;
		}
		if (timelineHandler != null && timelineUpdateRunnable != null) {
			timelineHandler.removeCallbacks(timelineUpdateRunnable);
		}

		// For a camera this requests the live stream and a 12 h window ending now. Before a camera
		// is loaded there is nothing to request.
		if (camera != null) {
			prepareTimelineRequest();
		}
	}

	private void hideActivatedFeatures() {
		// Turns off at most one feature: the first active one in the order heatmap, webview, live
		// counter.
		if (isHeatmapActivated) {
			heatmapManager.deactivateHeatmap();
		} else if (isPeopleCounterActivated) {
			peopleCounterManager.deactivePeopleCounterWebview();
		} else if (isLivePeopleCounterActivated) {
			peopleCounterManager.deactivePeopleCounterLiveMode();
		}
	}

	private void hideActivatedFeaturesExceptHeatmap() {
		if (isPeopleCounterActivated) {
			peopleCounterManager.deactivePeopleCounterWebview();
		} else if (isLivePeopleCounterActivated) {
			peopleCounterManager.deactivePeopleCounterLiveMode();
		}
	}

	private void hideTimeline() {
		timelineRL.setVisibility(View.INVISIBLE);
		timelineOverlayRL.setVisibility(View.INVISIBLE);
		toolbar.setVisibility(View.INVISIBLE);
	}

	private boolean isNetworkAvailable() {
		return NetworkConnectivityManager.isOnline(getActivity());
	}

	private void applyLiveConditionToButtons(boolean isLive) {
		// Without a loaded camera no live button is shown.
		if (isLive && camera != null) {
			recordBtn.setVisibility(View.VISIBLE);
			ptzBtn.setVisibility(camera.isPtzCompatible() ? View.VISIBLE : View.GONE);
			// The trigger button appears only for pulse outputs; outside live it is hidden with
			// the others.
			if (camera.getCameraAdvanced() != null && (OutputType.PULSE_CLOSED.equals(
					camera.getCameraAdvanced().getOutputType()) || OutputType.PULSE_OPEN.equals(camera.getCameraAdvanced().getOutputType()))) {
				triggerOutputBtn.setVisibility(View.VISIBLE);
			}
		} else {
			recordBtn.setVisibility(View.GONE);
			ptzBtn.setVisibility(View.GONE);
			triggerOutputBtn.setVisibility(View.GONE);
		}
	}

	private void moveTimeline(Date seekTime) {
		// Leaving live hides the live-only buttons before the strip is moved so that the date sits
		// at the centre.
		if (!playerManager.isLive()) {
			applyLiveConditionToButtons(false);
		}
		LayoutParams lp = (LayoutParams) timelineRL.getLayoutParams();
		lp.leftMargin = calculateLeftMarginFromDate(seekTime);
		timelineRL.setLayoutParams(lp);

		// Assumes forward motion, so at most one tick is recycled from the left end.
		recycleTimeTickViews(true);
	}

	private int calculateLeftMarginFromDate(Date date) {
		// Negative margin that places the date at the screen centre: −((date − begin) × factor −
		// width / 2). Example: a date 2 h after begin, factor 0.00015 and width 1080 give −(1080 −
		// 540) = −540 px.
		return (int) Math.round(-(((date.getTime() - timelineBeginDate.getTime()) * msToPixelFactor) - displayWidth / 2));
	}

	/**
	 * Play the given url, recreating the player first if other streaming
	 * params have to be used
	 *
	 * @param url
	 * @throws StreamingParamsNotFoundException
	 */
	private void play(String url) throws StreamingParamsNotFoundException {
		// With the flag set, the player is rebuilt first, and nothing plays if that fails. Errors
		// while starting show an alert instead of propagating.
		if (!playWithOtherParams || createPlayerIfNeeded()) {
			setLoadingIndicatorVisibility(true);
			try {
				timerManager.getOverlayManager().resetOverlays();
				String preferredResolution;
				// Same resolution rule as for chunk URLs: LAN prefers the edge resolution and
				// falls back to the normal one.
				if (playerManager.isLAN()) {
					preferredResolution = camera.getResolutionEdge();
				} else {
					preferredResolution = camera.getResolution();
				}
				if (playerManager.isLAN()) {
					preferredResolution = (preferredResolution == null) ? camera.getResolution() : preferredResolution;
					playerManager.setTimelineTime(currentTimelineTime);
				}

				playerManager.setVideoResolution(preferredResolution);
				playerManager.playMediaPlayer(url);
			} catch (Exception e) {
				showOkAlert(R.string.libvlc_play_stream_problem);
				Log.e(TAG_LOGS, "vlcPlayer couldn't start playing the stream", e);
			}
		}
	}

	private void playClickAnimation(final float xDifference) {
		// The 200 ms slide is only visual. At its end the margin moves by the same amount, the
		// position loads, and the animation is cleared so the view is not offset twice.
		TranslateAnimation slideAnimation = new TranslateAnimation(0, xDifference, 0, 0);
		slideAnimation.setDuration(200);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				updateTimelineLayoutParams(xDifference);
				reloadAndPlayCurrentTimelineTime();

				timelineRL.clearAnimation();
			}
		});
		timelineRL.startAnimation(slideAnimation);
	}

	private void prepareTimelineRequest() {
		if (getMediaType() == MediaType.CAMERA) {
			// Camera: a 12 h timeline ending now, then the live stream, so that the first timeline
			// hides the loading screen before a failed stream shows the no-stream screen.
			timelineEndDate = new Date();
			timelineBeginDate = new Date(timelineEndDate.getTime() - TWELVE_HOURS_IN_MILLIS);
			callGetTimelineWS(timelineBeginDate, timelineEndDate);
			callGetLiveStreamRESTWS();
		} else if (getMediaType() == MediaType.RECORD) {
			// RECORD: the window is the record itself and no timeline request is sent. The touch
			// listener is attached here because this path never gets the timeline response that
			// attaches it otherwise.
			callGetRecordChunksWS(recordTO);
			timelineEndDate = new Date(recordTO.getEndDate());
			timelineBeginDate = new Date(recordTO.getBeginDate());
			Log.d(TAG_LOGS, "prepareTimelineRequest Date start: " + DateHelper.dateToDateWSString(timelineBeginDate));
			Log.d(TAG_LOGS, "prepareTimelineRequest Date end: " + DateHelper.dateToDateWSString(timelineEndDate));
			timelineRL.setOnTouchListener(this);
			setupTimeline();
		} else if (getMediaType() == MediaType.EVENT) {
			// EVENT: a 2 h window ending now, with no live-stream request.
			timelineEndDate = new Date();
			timelineBeginDate = new Date(timelineEndDate.getTime() - TWO_HOURS_IN_MILLIS);
			callGetTimelineWS(timelineBeginDate, timelineEndDate);
		}
	}

	private boolean setDisplayMetrics() {
		// Returns false when detached, which makes setupTimeline stop.
		if (getActivity() == null) {
			return false;
		}
		if (getView() != null) {
			displayWidth = getView().getWidth();
		}
		futureWidth = displayWidth;
		if (getMediaType() == MediaType.CAMERA) {
			// A zoom chosen by pinching is kept; only an unset span gets the default.
			this.scaledTimelineVisibleWidthInMillis = this.scaledTimelineVisibleWidthInMillis == 0 ? DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS
					: this.scaledTimelineVisibleWidthInMillis;
		}
		if (getMediaType() == MediaType.RECORD) {
			long timelineTotalDuration = timelineEndDate.getTime() - timelineBeginDate.getTime();
			this.scaledTimelineVisibleWidthInMillis = this.scaledTimelineVisibleWidthInMillis == 0 ? timelineTotalDuration
					: this.scaledTimelineVisibleWidthInMillis;
		}
		if (getMediaType() == MediaType.EVENT) {
			this.scaledTimelineVisibleWidthInMillis = this.scaledTimelineVisibleWidthInMillis == 0 ? DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS
					: this.scaledTimelineVisibleWidthInMillis;
		}
		// Example: a 30-minute record on 1080 px gives 1080 / 1,800,000 = 0.0006 px/ms.
		msToPixelFactor = (displayWidth / scaledTimelineVisibleWidthInMillis);
		Log.d(TAG_LOGS, "msToPixelFactor " + String.valueOf(msToPixelFactor));
		return true;
	}

	private void setSeekTimeBarVisibility(boolean enable) {
		seekTimeWindowRL.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	private void setTimelineLive(boolean isLive) {
		// Live-only buttons are shown only outside push to talk; leaving live hides them.
		playerManager.setIsLive(isLive);
		timelineGoLiveBT.setChecked(isLive);
		if (isLive) {
			if (!isPushToTalkActivated) {
				applyLiveConditionToButtons(true);
			}
		} else {
			applyLiveConditionToButtons(false);
		}
	}

    private void setValues(AttendanceInfo attendanceInfo) {
        pcInTextView.setText(String.format(getString(R.string.people_counter_in), attendanceInfo.getIn() + ""));
        pcOutTextView.setText(String.format(getString(R.string.people_counter_out), attendanceInfo.getOut() + ""));
        // The occupancy line is shown only for OccupancyAttendanceInfo.
        if (attendanceInfo instanceof OccupancyAttendanceInfo) {
            pcOccupancyTextView.setVisibility(View.VISIBLE);
            pcOccupancyTextView.setText(getString(R.string.people_counter_occupancy,
                    ((OccupancyAttendanceInfo) attendanceInfo).getOccupancy()));
        }
        else {
            pcOccupancyTextView.setVisibility(View.GONE);
        }
	}

	private void setupTimeline() {
		if (!setDisplayMetrics()) {
			return;
		}
		if (timelineBeginDate == null) {
			return;
		}

		// Drops every child after the first before the rebuild.
		while (timelineRL.getChildCount() > 1) {
			timelineRL.removeViewAt(1);
		}

		float addWidth = 0f;
		Date setupDate = this.currentTimelineTime;
		if (getMediaType() == MediaType.CAMERA) {
			// Example: 2 h visible on 1080 px gives 43,200,000 × 1080 / 7,200,000 = 6480 px for
			// the window. Adding one screen width makes 7560 px, so both ends of the 12 h window
			// can reach the centre.
			addWidth = DEFAULT_TIMELINE_TOTAL_WIDTH_IN_MILLIS * displayWidth / scaledTimelineVisibleWidthInMillis;
			if (setupDate == null) {
				setupDate = timelineEndDate != null ? timelineEndDate : new Date();
				timelinePlayTimeTV.setText(playTimeFormat.format(setupDate));
			}
		}
		if (getMediaType() == MediaType.RECORD) {
			addWidth = DEFAULT_TIMELINE_TOTAL_WIDTH_IN_MILLIS * displayWidth / scaledTimelineVisibleWidthInMillis;
			if (setupDate == null) {
				setupDate = timelineBeginDate;
			}
		}
		if (getMediaType() == MediaType.EVENT) {
			addWidth = DEFAULT_TIMELINE_TOTAL_WIDTH_IN_MILLIS * displayWidth / scaledTimelineVisibleWidthInMillis;
			if (setupDate == null) {
				setupDate = new Date(eventDateMillis);
			}
		}
		if (setupDate == null) {
			setupDate = new Date();
		}
		// The chosen centre becomes the current time: the existing time, else the window end
		// (camera), the begin (record) or the event (event).
		currentTimelineTime = setupDate;

		Log.d(TAG_LOGS, "setupTimeline timeline lp.width " + String.valueOf(futureWidth + addWidth));
		LayoutParams lp = (LayoutParams) timelineRL.getLayoutParams();
		lp.width = Math.round(addWidth + futureWidth);
		Log.d(TAG_LOGS, "setupTimeline currentTimelineTime " + currentTimelineTime);
		Log.d(TAG_LOGS, "setupTimeline lp.leftMargin " + String.valueOf(lp.leftMargin));
		lp.leftMargin = calculateLeftMarginFromDate(setupDate);
		lp.rightMargin = (int) (lp.rightMargin - (displayWidth / 2));
		timelineRL.setLayoutParams(lp);

		populateTimeline();
	}

	private void showNoNetworkAlert() {
		// Besides the alert, loading ends, so a new load can start.
		setLoadingIndicatorVisibility(false);
		isLoadingStream = false;

		showOkAlert(R.string.no_network_connection);
	}

	private void showOkAlert(@StringRes int resId) {
		if (activityCallback != null) {
			activityCallback.showOkAlert(resId);
		}
	}

	/**
	 * Request the record audio permission from the user
	 */
	private void requestPermissionsForMicrophone() {
		ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.RECORD_AUDIO},
				REQUEST_CODE_RECORD_AUDIO);
	}

	/**
	 * Search for a record 5 seconds before the tapped position Call the first
	 * RecordChunk for the record
	 *
	 * @param seekTime
	 */
	private boolean searchFirstRecord5SecondsBefore(Date seekTime) {
		boolean result = false;
		Date date;
		// For each record in list order, tries 5, 4, 3, 2, 1 and 0 s before the seek. The first
		// hit sets the time there and requests its chunks, and later hits are skipped. Example:
		// marker 10:00:00, record from 09:59:57. 09:59:55 through 09:59:57 fail because the begin
		// must be strictly earlier; 09:59:58 matches.
		for (RecordTO record : timelineTO.getRecords()) {
			for (int i = 5000; i >= 0; i -= TIMELINE_MOVE_TIME_VALUE) {
				if (!result) {
					date = (Date) seekTime.clone();
					date.setTime(date.getTime() - i);
					if (new Date(record.getBeginDate()).before(date) && record.getEndDate() != null
							&& new Date(record.getEndDate()).after(date)) {
						Log.d(TAG_LOGS, "found record for seekTime " + i + " milliseconds before");

						currentTimelineTime = date;
						setLoadingIndicatorVisibility(true);
						if (0 == record.getRecordId()) {
							callGetPlayBackPermanentRecordChunksWS(record);
						} else {
							callGetRecordChunksWS(record);
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	private void removeTextureViewClickListener() {
		textureView.setOnClickListener(null);
		backgroundView.setOnClickListener(null);
	}

	private void removeTimeTicksFromTimeline() {
		while (timelineRL.getChildCount() > 1) {
			timelineRL.removeViewAt(1);
		}
	}

	private void reloadAndPlayCurrentTimelineTime() {
		// Reads the dropped time from the strip margin.
		currentTimelineTime = getDateFromMarginPosition(((LayoutParams) timelineRL.getLayoutParams()).leftMargin);

		if (getMediaType() == MediaType.CAMERA) {
			timelineDelayRunnable = new Runnable() {
				public void run() {
					if (!isReloadingTimeline && currentTimelineTime != null) {
						// Within 2 h of an edge the window shifts. Near the begin it becomes a 12
						// h window ending 2 h after the old begin; near the end, one starting 2 h
						// before the old end, clamped to now. Example: window 00:00–12:00, drop at
						// 01:00, new window 14:00 the day before to 02:00.
						if (currentTimelineTime.getTime() < (timelineBeginDate.getTime() + TWO_HOURS_IN_MILLIS)) {
							reloadTimelineWidthEndDate(new Date(timelineBeginDate.getTime() + TWO_HOURS_IN_MILLIS));
						} else if (currentTimelineTime.getTime() > (timelineEndDate.getTime() - TWO_HOURS_IN_MILLIS)) {
							reloadTimelineWidthBeginDate(new Date(timelineEndDate.getTime() - TWO_HOURS_IN_MILLIS));
						}
					}
					setSeekTimeBarVisibility(false);
					findRecordAtPosition(currentTimelineTime);
				}
			};
			timelineHandler.postDelayed(timelineDelayRunnable, TIMELINE_LOAD_DELAY_TIME);
		} else {
			// Records and events play from the chunks already loaded, without delay.
			setSeekTimeBarVisibility(false);
			playSeekedTime(currentTimelineTime);
		}
	}

	private void recycleTimeTickViews(boolean nextOnLeft) {
		// With no time set, now is used.
		if (currentTimelineTime == null) {
			currentTimelineTime = new Date();
		}
		if (timeTickViews.isEmpty()) {
			return;
		}
		// The interval comes from the first two ticks, so at least two are needed;
		// createTimeTickViews makes twenty.
		long timeTickWidthInMillis = timeTickViews.get(1).getTime().getTime() - timeTickViews.getFirst()
				.getTime().getTime();
		// displayWidth / msToPixelFactor is the visible span, so these times lie one screen width
		// on each side of the centre. Example: 2 h span, centre 10:00: a first tick at 07:30 lies
		// before 08:00 and moves to after the last tick.
		Date positionTime = new Date(currentTimelineTime.getTime() - Math.round(displayWidth / msToPixelFactor));

		Date farestPossiblePositionTime = new Date(
				currentTimelineTime.getTime() + Math.round(displayWidth / msToPixelFactor));

		if (nextOnLeft) {
			if (positionTime.after(timeTickViews.getFirst().getTime())) {
				timeTickViews.getFirst().setTime(timeTickViews.getLast().getTime().getTime() + timeTickWidthInMillis);
				timeTickViews.getFirst().setPosition((int) Math.round(
						(timeTickViews.getFirst().getTime().getTime() - timelineBeginDate.getTime()) * msToPixelFactor));
				Log.d(TAG_LOGS, "move last timetickview to end");
				timeTickViews.getFirst().invalidate();
				Collections.sort(timeTickViews);
			}
		} else {
			if (farestPossiblePositionTime.before(timeTickViews.getLast().getTime())) {
				timeTickViews.getLast().setTime(timeTickViews.getFirst().getTime().getTime() - timeTickWidthInMillis);
				timeTickViews.getLast().setPosition((int) Math.round(
						(timeTickViews.getLast().getTime().getTime() - timelineBeginDate.getTime()) * msToPixelFactor));
				Log.d(TAG_LOGS, "move last timetickview to front");
				timeTickViews.getLast().invalidate();
				Collections.sort(timeTickViews);
			}
		}
	}

	private void reloadTimelineWidthBeginDate(Date newBeginDate) {
		// Builds a 12 h window from the given begin, shifted to end at now when it would pass now.
		// Example: begin 08:00, now 15:00. 20:00 lies in the future, so the window is 03:00–15:00.
		if (isReloadingTimeline) {
			return;
		}
		isReloadingTimeline = true;
		if (timelineUpdateRunnable != null) {
			timelineHandler.removeCallbacks(timelineUpdateRunnable);
			timelineUpdateRunnable = null;
		}
		Date currentDate = new Date();
		Date timelineEnd = new Date(newBeginDate.getTime() + TWELVE_HOURS_IN_MILLIS);
		Date timelineBegin = newBeginDate;
		if (timelineEnd.after(currentDate)) {
			timelineBegin = new Date(currentDate.getTime() - TWELVE_HOURS_IN_MILLIS);
			timelineEnd = currentDate;
		}
		callGetTimelineWS(timelineBegin, timelineEnd);
	}

	private void reloadTimelineWidthEndDate(Date newEndDate) {
		// Builds a 12 h window ending at the given date, with a future end clamped to now; the
		// refresh Runnable is cancelled until the response creates a new one.
		if (isReloadingTimeline) {
			return;
		}
		isReloadingTimeline = true;
		if (timelineUpdateRunnable != null) {
			timelineHandler.removeCallbacks(timelineUpdateRunnable);
			timelineUpdateRunnable = null;
		}
		Date currentDate = new Date();
		Date timelineEnd = newEndDate;
		Date timelineBegin;
		if (timelineEnd.after(currentDate)) {
			timelineBegin = new Date(currentDate.getTime() - TWELVE_HOURS_IN_MILLIS);
			timelineEnd = currentDate;
		} else {
			timelineBegin = new Date(timelineEnd.getTime() - TWELVE_HOURS_IN_MILLIS);
		}
		callGetTimelineWS(timelineBegin, timelineEnd);
	}

	private void releaseManagers() {
	}

	/**
	 * Play the stream at the current timeline position
	 * (or now for a camera without position)
	 */
	private void play() {
		if (getMediaType() == MediaType.CAMERA) {
			// A camera with no position searches now, which is within 30 s and therefore goes
			// live.
			if (currentTimelineTime != null) {
				findRecordAtPosition(currentTimelineTime);
			} else {
				findRecordAtPosition(new Date());
			}
		} else {
			if (currentTimelineTime != null) {
				playSeekedTime(currentTimelineTime);
			}
		}
	}

	private void playSeekedTime(Date seekTime) {
		// The begin is inclusive and the end exclusive. In the current chunk it seeks and resumes
		// with a null URL; otherwise the matching chunk's URL is requested through the
		// permanent-record call.
		if (chunks == null || chunks.getPlayBackChunks() == null || chunks.getPlayBackChunks().isEmpty()) {
			return;
		}
		if (currentChunk != null && seekTime.getTime() >= currentChunk.getBeginDate().getTime() && seekTime
				.getTime() < currentChunk.getEndDate().getTime()) {
			long playerTime = seekTime.getTime() - currentChunk.getBeginDate().getTime();
			playerManager.setPlayerTime(playerTime == 0 ? 1 : playerTime);
			timerManager.getOverlayManager().resetOverlays();
			playerManager.playMediaPlayer(null);
			Log.v(TAG_LOGS, "found seekTime in current chunk!");
			return;
		}

		for (int i = 0; i < chunks.getPlayBackChunks().size(); i++) {
			PlayBackChunkTO chunk = chunks.getPlayBackChunks().get(i);
			if (chunk != null && seekTime.getTime() >= chunk.getBeginDate().getTime() && seekTime.getTime() < chunk
					.getEndDate().getTime()) {
				currentChunk = chunk;
				callGetPlayBackPermanentRecordUrlWS(chunk);
				currentUrl = null;
				Log.v(TAG_LOGS, "found seekTime in other chunk!");
				return;
			}
		}
	}

	private void populateTimeline() {
		// Drawn only when isInLayout is true. Ticks go first, because creating them clears the
		// strip.
		if (!this.isInLayout()) {
			return;
		}
		populateTimeTicks();

		// draw Record(s) to Timeline
		if (timelineTO == null) {
			// Without a timeline response, only the opened record is drawn.
			if (recordTO != null) {
				TimelineRecordView tlrv = new TimelineRecordView(getActivity());
				tlrv.setRecord(recordTO);
				tlrv.setWidth((int) Math.round(
						(recordTO.getEndDate() - recordTO.getBeginDate()) * msToPixelFactor));
				tlrv.setStartPosition(
						(int) Math.round((recordTO.getBeginDate() - timelineBeginDate.getTime())
								* msToPixelFactor));
				timelineRL.addView(tlrv);
			}
			return;
		}
		TimelineRecordView[] timelineRecordViews = new TimelineRecordView[timelineTO
				.getRecords().size()];
		RecordTO record;
		for (int i = 0, size = timelineRecordViews.length; i < size; i++) {
			record = timelineTO.getRecords().get(i);
			timelineRecordViews[i] = new TimelineRecordView(getActivity());
			timelineRecordViews[i].setRecord(record);
			final Long endDate = record.getEndDate();
			// Records without an end date are drawn up to now.
			if (null != endDate) {
				int width = (int) Math.round(
						(endDate - record.getBeginDate()) * msToPixelFactor);
				timelineRecordViews[i].setWidth(width);
				timelineRecordViews[i].setStartPosition(
						(int) Math.round((record.getBeginDate() - timelineBeginDate.getTime())
								* msToPixelFactor));
				timelineRL.addView(timelineRecordViews[i]);
			} else {
				int width = (int) Math.round(
						(new Date().getTime() - record.getBeginDate()) * msToPixelFactor);
				timelineRecordViews[i].setWidth(width);
				timelineRecordViews[i].setStartPosition(
						(int) Math.round((record.getBeginDate() - timelineBeginDate.getTime())
								* msToPixelFactor));
				timelineRL.addView(timelineRecordViews[i]);
			}
		}

		// draw Eventmarkers to Timeline
		for (CameraMarkerTO markerTO : timelineTO.getCameraMarkers()) {
			// Each marker uses this fragment as its click listener, handled at the top of onClick.
			TimelineEventMarkerView tmv = new TimelineEventMarkerView(getActivity());
			tmv.setOnClickListener(this);
			tmv.setMarkerDate(new Date(markerTO.getEventDate()));
			tmv.setStartPosition((int) Math.round(
					(markerTO.getEventDate() - timelineBeginDate.getTime()) * msToPixelFactor));
			timelineRL.addView(tmv);
		}
	}

	// TIMELINE SPECIFIC
	private void populateTimeTicks() {
		if (!isInLayout()) {
			return;
		}
		TimeTickView baseTickView = new TimeTickView(getActivity());
		// The base time lies one screen width before the centre.
		Date positionTime = new Date(
				currentTimelineTime.getTime() - (int) (displayWidth / msToPixelFactor));
		Log.d(TAG_LOGS, "pop timeticks positionTIme " + positionTime);
		baseTickView.setTime(positionTime);
		baseTickView.setPosition(
				(int) ((baseTickView.getTime().getTime() - timelineBeginDate.getTime()) * msToPixelFactor));
		timelineRL.addView(baseTickView);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(baseTickView.getTime());
		// Tick interval by span: up to 1 min gives 15 s, 5 min gives 30 s, 30 min gives 5 min, 2 h
		// gives 30 min, 6 h gives 1 h, 12 h gives 2 h and 24 h gives 4 h. Long division floors the
		// base to a multiple of the interval before Math.round. Example: 2 h span, base 08:17 UTC
		// becomes 08:00, then ticks every 30 min for 10 h.
		if (scaledTimelineVisibleWidthInMillis <= ONE_MINUTE_IN_MILLIS) {
			long startTimeLong = Math.round(baseTickView.getTime().getTime() / FIFTEEN_SECONDS_IN_MILLIS)
					* FIFTEEN_SECONDS_IN_MILLIS;
			cal.setTime(new Date(startTimeLong));
			Log.d(TAG_LOGS, "populate TimeTicks < 5 min startTime for tick: " + new Date(cal.getTimeInMillis()));
			createTimeTickViews(cal, FIFTEEN_SECONDS_IN_MILLIS);
		}
		else if (scaledTimelineVisibleWidthInMillis <= FIVE_MINUTES_IN_MILLIS) {
			long startTimeLong = Math.round(baseTickView.getTime().getTime() / THIRTY_SECONDS_IN_MILLIS)
					* THIRTY_SECONDS_IN_MILLIS;
			cal.setTime(new Date(startTimeLong));
			Log.d(TAG_LOGS, "populate TimeTicks < 5 min startTime for tick: " + new Date(cal.getTimeInMillis()));
			createTimeTickViews(cal, THIRTY_SECONDS_IN_MILLIS);
		}
		else if (scaledTimelineVisibleWidthInMillis <= THIRTY_MINUTES_IN_MILLIS) {
			long startTimeLong = Math.round(baseTickView.getTime().getTime() / FIVE_MINUTES_IN_MILLIS)
					* FIVE_MINUTES_IN_MILLIS;
			cal.setTime(new Date(startTimeLong));
			Log.d(TAG_LOGS, "populate TimeTicks < 30 min startTime for tick: " + new Date(cal.getTimeInMillis()));
			createTimeTickViews(cal, FIVE_MINUTES_IN_MILLIS);
		}
		else if (scaledTimelineVisibleWidthInMillis <= TWO_HOURS_IN_MILLIS) {
			long startTimeLong = Math.round(baseTickView.getTime().getTime() / THIRTY_MINUTES_IN_MILLIS)
					* THIRTY_MINUTES_IN_MILLIS;
			cal.setTime(new Date(startTimeLong));
			Log.d(TAG_LOGS, "populate TimeTicks < 2 h startTime for tick: " + new Date(cal.getTimeInMillis()));
			createTimeTickViews(cal, THIRTY_MINUTES_IN_MILLIS);
		}
		else if (scaledTimelineVisibleWidthInMillis <= SIX_HOURS_IN_MILLIS) {
			long startTimeLong = Math.round(baseTickView.getTime().getTime() / ONE_HOUR_IN_MILLIS)
					* ONE_HOUR_IN_MILLIS;
			cal.setTime(new Date(startTimeLong));
			Log.d(TAG_LOGS, "populate TimeTicks < 6 h startTime for tick: " + new Date(cal.getTimeInMillis()));
			createTimeTickViews(cal, ONE_HOUR_IN_MILLIS);
		}
		else if (scaledTimelineVisibleWidthInMillis <= TWELVE_HOURS_IN_MILLIS) {
			long startTimeLong = Math.round(baseTickView.getTime().getTime() / TWO_HOURS_IN_MILLIS)
					* TWO_HOURS_IN_MILLIS;
			cal.setTime(new Date(startTimeLong));
			Log.d(TAG_LOGS, "populate TimeTicks < 12 h startTime for tick: " + new Date(cal.getTimeInMillis()));
			createTimeTickViews(cal, TWO_HOURS_IN_MILLIS);
		}
		else if (scaledTimelineVisibleWidthInMillis <= TWENTYFOUR_HOURS_IN_MILLIS) {
			long startTimeLong = Math.round(baseTickView.getTime().getTime() / FOUR_HOURS_IN_MILLIS)
					* FOUR_HOURS_IN_MILLIS;
			cal.setTime(new Date(startTimeLong));
			Log.d(TAG_LOGS, "populate TimeTicks < 24 h startTime for tick: " + new Date(cal.getTimeInMillis()));
			createTimeTickViews(cal, FOUR_HOURS_IN_MILLIS);
		}
	}

	// PLAYER CONTROLS SPECIFIC
	private float spacing(MotionEvent event) {
		// Euclidean distance between the first two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void toggleShowTimeline() {
		// Blocked while push to talk or the webview is active, and for users who may only view
		// live; otherwise timeline and toolbar flip together with a 500 ms fade.
		if (isPushToTalkActivated || isPeopleCounterActivated || userManager.isUserLiveViewerOnly()) {
			return;
		}
		boolean show = timelineContainer.getVisibility() == View.VISIBLE;
		Animation animation = show ?
				new AlphaAnimation(1.0f, 0.0f) :
				new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		timelineContainer.setAnimation(animation);
		toolbar.setAnimation(animation);
		animation.startNow();
		timelineContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		toolbar.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	}

	private void updateSeekTime(Date seekTime) {
		seekTimeTimeTV.setText(timeFormat.format(seekTime));
		seekTimeDateTV.setText(dateFormat.format(seekTime));
	}

	private void updateTimeLineWithoutStream(Date seekTime) {
		if (seekTime == null) {
			return;
		}

		/**
		 * If there is no Stream to be retrieved we move the TimeBar along so
		 * that the User seams to see a running TimeBar We start only if the
		 * userPaused variable is not true
		 */
		isTimelineMovingWithoutStream = !timelinePlayPauseBT.isManuallyPaused;

		setTimelineLive(false);
		setLoadingIndicatorVisibility(false);

		// A future time cannot have a record, so live plays.
		if (seekTime.after(new Date())) {
			isTimelineMovingWithoutStream = false;
			goLive();
		} else {
			setNoStreamAvailableScreen(true);

			// Only one running Runnable exists at a time.
			if (timelineMoveWithoutStreamRunnable != null) {
				timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
				timelineMoveWithoutStreamRunnable = null;
			}

			currentTimelineTime = seekTime;

			// When paused by the user, only the time label changes.
			if (timelinePlayPauseBT.isManuallyPaused) {
				timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
			} else if (!timelinePlayPauseBT.isManuallyPaused) {
				setViewPause();
				/**
				 * The Handler which moves the TimeLine
				 */
				timelineMoveWithoutStreamRunnable = new Runnable() {
					@Override
					public void run() {
						if (currentTimelineTime != null) {
							currentTimelineTime = new Date(currentTimelineTime.getTime() + TIMELINE_MOVE_TIME);
							timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
							moveTimeline(currentTimelineTime);
							findRecordAtPosition(currentTimelineTime);
						}
					}
				};
				// Each run advances one second, moves the strip and calls findRecordAtPosition,
				// which starts a found record or comes back here and posts the next run. The loop
				// ends when a record plays, the user pauses or touches, or goLive runs.
				timelineHandler.postDelayed(timelineMoveWithoutStreamRunnable, TIMELINE_MOVE_TIME);
			}
		}
	}

	private void updateTimelineLayoutParams(float xDifference) {
		LayoutParams lp = (LayoutParams) timelineRL.getLayoutParams();
		lp.leftMargin = Math.round(lp.leftMargin + xDifference);
		// Clamped between the timeline begin at the centre (margin at most width / 2, which is 540
		// on 1080 px) and the window end at the centre.
		lp.leftMargin = lp.leftMargin > Math.round(displayWidth / 2) ? Math.round(displayWidth / 2) : lp.leftMargin;
		lp.leftMargin = lp.leftMargin < calculateLeftMarginFromDate(timelineEndDate)
				? calculateLeftMarginFromDate(timelineEndDate) : lp.leftMargin;
		timelineRL.setLayoutParams(lp);
		updateSeekTime(getDateFromMarginPosition(lp.leftMargin));
		// A negative shift (dragging left) brings later times into view, so ticks are recycled
		// from the left.
		recycleTimeTickViews(xDifference < 0);
	}

	private void updateTimelineSelectedPosition(float xDifference, boolean direct) {
		// Any drag or tap pauses playback and leaves live before moving. A tap animates the move;
		// a drag moves the strip directly.
		playerManager.pauseMediaPlayer(playerManager.isLive());
		setTimelineLive(false);
		if (direct) {
			playClickAnimation(xDifference);
		} else {
			updateTimelineLayoutParams(xDifference);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
