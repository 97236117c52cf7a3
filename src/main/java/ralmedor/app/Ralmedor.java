/*
 * Runs the client side of a remote-screen session on Android. It shows login and user-list tabs
 * and opens a server connection. Once a session starts (stateCode 10), it turns touches, zoom
 * steps and key presses into protocol packets for the remote machine. Outgoing packets are built
 * with PacketBuffer and take one of three routes: a direct datagram session found through
 * remoteClient, the prevConnection writer, or the main connection writer with remoteId written
 * into the packet. The remote bitmap is shown scaled in remoteScreen, and the pointer offset, the
 * scroll position and the zoom ratio together give the remote coordinates remoteX and remoteY.
 * onSessionStart sets up threads, timers and layout for a session, and disconnect tears them down
 * and reports the finished session to the server, while many timer and listener helper classes are
 * built with this activity and call back into its package-visible members.
 */
package ralmedor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import p.alpemixtest8.R;
import app.net.ConnectionManager;
import app.net.Session;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;

public class Ralmedor extends Activity {

	ActivityManager activityManager;
	ActivityManager.MemoryInfo memoryInfo;
	
	int linearCadHeight;
	int blackBarHeight;
	int addDescHeight;
	int restartHeight;
	
	 
	public String[] credentials;
	private long launchTime;
	public Util cipher = new Util();
	ServerLookupThread connector;
	/**
	 * Main packet writer to the server. Most send methods enqueue on it without a null check, so
	 * it must be set before any of them runs.
	 */
	public PacketWriter connection;
	public ServerConnection session;
	/**
	 * When non-null, this may hold a direct session for remoteId. The mouse, pointer-event and
	 * text senders look for that session first and fall back to prevConnection or connection only
	 * when it is absent.
	 */
	public ConnectionManager remoteClient;
	public String remoteId = "";
	public String remoteDesc = "";
	int connectMode;
	public Object drawLock = new Object();

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String deviceId;

	InputMethodManager inputManager;

	TabHost tabHost;
	ListView userListView;

	EditText idField;
	EditText passwordField;
	EditText firmField;
	EditText userNameField;
	EditText savedPasswordField;

	ProgressBar progressBar;

	CheckBox rememberCheck;
	CheckBox lowQualityCheck;
	CheckBox highQualityCheck;
	CheckBox showCursorCheck;

	TextView hintView;
	TextView connectModeView;
	TextView blackScreenView;
	TextView restartView;

	Button connectButton;
	Button savedLoginButton;
	Button closeButton;
	Button logInButton;
	Button backUserButton;
	Button listIdButton;
	Button listSearchButton;
	Button listExitButton;

	ImageView remoteScreen;
	ImageView frameImage;
	ImageView pointerImage;
	Bitmap rectBitmap;
	

	DisplayMetrics metrics;

	/**
	 * Starts at stateOpen. onSessionStart sets 10 for a live session, disconnect puts it back to
	 * stateOpen and exitApp sets stateClosed. Key handlers act only at 10, and onLoadProgress
	 * feeds the wait dialog only at stateOpen.
	 */
	byte stateCode = 1;
	final int stateIdle = 0;
	final int stateOpen = 1;
	final int stateBusy = 2;
	final int stateClosed = 3;
	/**
	 * A value of 5 makes switchTab and the back button on tab 0 go to tab 2 instead of tab 0 or
	 * exiting. resetConnectionUi clears it to 0.
	 */
	byte serverCode; 

	byte lastMode;
	Helper helper = new Helper();
	boolean busyFlag;
	boolean menuOpen;
	/**
	 * While true, sendMouseButton sends nothing and updateViewport queues no pointer positions.
	 * onLoadProgress clears it when progress reaches the bar's maximum.
	 */
	boolean sending = false;
	boolean loadingFrame;
	boolean blackScreenPending;
	boolean loggedIn;
	String currentSession = "";

	/**
	 * Copied from session.lockMode at session start. A value of 1 makes the quality and cursor
	 * checkboxes unclickable, and dispatchKeyEvent forwards Enter only while it is 0.
	 */
	public byte lockFlag; 
	public byte[] randomBytes1;
	public byte[] randomBytes2;

	boolean funcMenuOpen;
	boolean timerPaused;
	byte pendingRemoteMode;

	public RSAPrivateKey privateKey;
	public RSAPublicKey publicKey;

	ToggleButton shiftToggle;
	ToggleButton altToggle;
	ToggleButton ctrlToggle;
	ToggleButton funcKeyboardToggle;

	/**
	 * Each of these is 1 while the on-screen shift, alt or ctrl toggle is on. computeModifierMask
	 * reads them, and the symbol helpers skip pressing or releasing a modifier the user already
	 * holds this way.
	 */
	byte shiftDown;
	byte altDown;
	byte ctrlDown;
	byte modifierCode;
	/**
	 * Set to 1 by mapKeyDownCode and back to 0 by mapKeyCode for key 59. While it is 1, digit keys
	 * map to 500 and releaseHeldShift sends a shift release.
	 */
	byte shiftKeyHeld;
	byte actionCode = 1;
	byte qualityMode;

	/**
	 * Working copy of lockFlag. onKeyDown, onKeyUp, sendTextInput and the pointer updates in
	 * updateViewport need it to be 0, and resumeCountdown hides the keyboard and the function
	 * panel when it is 1.
	 */
	byte lockState;
	
	int frameWidth; 

	String hostAddress = ""; 
	String portText = ""; 


	public String pendingText = ""; 
	String sessionPassword = "";
	ServerConnection prevSession;
	PacketWriter prevConnection;
	
	NickListAdapter userList;
	/**
	 * Holds the lines split from remoteDesc at session start. Its size tells disconnect how many
	 * child views to remove from otherConnections.
	 */
	LinkedList shownLines;
	
	/**
	 * startSessionA sets 1 and startSessionB sets 2. onSessionStart reports 1, 2 or 3 under a
	 * different analytics label.
	 */
	int pendingAction;

	String endedRemoteId = " ";

	int viewHeight; 
	int viewWidth;

	/**
	 * All of these are created in onCreate. connectTimer runs from sendLoginRequest until
	 * onSessionStart cancels it, and loginTimer runs from startSessionA or startSessionB until
	 * sendLoginRequest cancels it.
	 */
	CountDownTimer connectTimer;
	CountDownTimer loginTimer; 
	CountDownTimer longPressTimer; 
	CountDownTimer blackScreenTimer; 
	CountDownTimer sessionTimer; 
	CountDownTimer idleTimer; 
	Timer clockTimer;
	Timer refreshTimer;

	PendingIntent restartIntent;
	
	Canvas drawCanvas = new Canvas();
	Canvas scratchCanvas = new Canvas();
	
	TextView focusView;
	
	private final int stateReady = 1;
	private final int stateWait  = 2;
	private final int stateFail   = 3;
	
	boolean connected; 

	/**
	 * onLoadProgress divides progress by this before putting it in the wait dialog. With the
	 * default 1, values pass unchanged.
	 */
	int progressDivisor = 1;

	/**
	 * Both are created in onSessionStart and set to null in disconnect. sendKey and the pointer
	 * updates therefore work only between those two calls.
	 */
	HeartbeatThread pointerThread; 
	PacketSender keySender; 

	int frameX; 
	int imageWidth;
	int frameHeight;
	int imageSize;

	
	ProgressDialog waitDialog;
	
	ProgressDialog longWaitDialog;

	
	/**
	 * Scratch buffers. Each send method makes a fresh PacketBuffer, and several of them reset the
	 * field to null after enqueueing.
	 */
	PacketBuffer actionPacket;
	PacketBuffer loginPacket;
	PacketBuffer mousePacket;

	
	final byte mouseActive = 1;
	final byte mouseLeft = 0;
	final byte mouseMiddle = 1;
	final byte mouseRight = 2;
	final byte mouseWheel = 3;

	
	
	Bitmap remoteBitmap;
	Bitmap scratchBitmap;
	
	boolean shiftLatched;
	boolean altLatched;

	
	/**
	 * On-screen size of remoteScreen in pixels. It starts at the remote screenWidth and
	 * screenHeight, and the zoom steps change it by stepX and stepY per iteration.
	 */
	double scaledHeight;
	double scaledWidth;
	int screenHeight;
	int screenWidth;
	int fullHeight;
	int fullWidth;

	
	/**
	 * Ratio of scaled size to remote size, refreshed by updateZoomRatio. Dividing a view
	 * coordinate by it gives a remote coordinate.
	 */
	double zoomX;
	
	double zoomY;

	
	boolean funcKeyboardsShown;
	boolean mouseLeftDown;
	boolean mouseRightDown;
	boolean ctrlLatched;
	boolean touchActive;
	
	long lastKeyTime;

	
	int touchMode; 
	
	final int touchNone   = 0;
	final int touchDrag   = 1;
	final int touchZoom   = 2;
	final int touchScroll = 3;
	
	PointF touchStart = new PointF();
	PointF touchEnd   = new PointF();
	PointF touchLast   = new PointF();
	float pinchSpacing = 1.0f;

	/**
	 * Upper bound for zoomX in zoomInStep. onSessionStart sets it to the display density, so at
	 * density 2.0 the image can grow to about twice the remote width.
	 */
	double maxScale; 

	/**
	 * stepX is 1 and stepY is height over width, so each zoom step keeps the aspect ratio. A
	 * 1280x800 remote screen gives stepY 0.625.
	 */
	double stepX;
	double stepY;

	/**
	 * Pointer position inside the view, in view pixels. It is applied as the top-left padding of
	 * pointerImage and kept within the scaled image.
	 */
	int offsetX, offsetY; 

	/**
	 * Pointer position in remote-screen pixels, computed as (offset + scroll) / zoom on each axis.
	 */
	int remoteX, remoteY;

	int lastPointerX, lastPointerY;


	int lastOffsetX, frameY;

	int zoomHintA, zoomHintB; 
	boolean verticalPanning;
	boolean horizontalPanning;
	/**
	 * Inner band of the view set by computeLayout. Inside it the pointer moves over a still image;
	 * at or beyond its edges the image scrolls instead.
	 */
	int edgeTop;
	int edgeBottom;
	int edgeLeft;
	int edgeRight;

	
	String statusText = "";

	public Handler uiHandler = new MessageHandler(this);

	
	/**
	 * disconnect calls sessionTimer.onFinish directly when idleSeconds is below 10. sessionSeconds
	 * goes into the close packet and is then reset to 0.
	 */
	int idleSeconds;
	int sessionSeconds;
	int refreshCount;
	
	LinearLayout menuContent;
	Button hideFuncButton;
	Button startFuncButton;
	LinearLayout funcKeyboards;
	HorizontalScrollView funcScroll;
	HorizontalScrollView otherFuncScroll;
	LinearLayout otherConnections;
	/**
	 * Per-move delta that updateViewport adds to the pointer offset before clamping.
	 */
	int panDx, panDy;
	long endTime;
	long startTime;
	
	FrameLayout topMenuFrame;
	
	LinearLayout blackScreenBar; 
	LinearLayout addDescBar; 
	LinearLayout restartBar; 

	String[] remoteNames; 
	String[] serverInfo = new String[3];
	
	TextView countdownView;
	
	
    /**
     * Set to true by updateMemoryLevel once peakMemoryLevel exceeds session.usageLimit, and never
     * set back to false in this class. For unlicensed sessions it decides whether the countdown
     * starts.
     */
    boolean largeScreen;
	
    int memoryLevel;
    int peakMemoryLevel;

	String[] connectionInfo;
	String localName;
	int errorCode;
	int sessionDuration;
	boolean otherFuncKeysShown;

	/** Ends the session after the sessionDuration seconds that the server gave (244). */
	final void startSessionTimer() {
		// The running countdown is cancelled before it is replaced, because a CountDownTimer keeps
		// ticking after its reference is dropped. With sessionDuration 90, the new timer runs
		// 90000 ms and ticks every 1000 ms.
		blackScreenTimer.cancel();
		blackScreenTimer = new TimeoutCountdown(this, sessionDuration * 1000L, 1000);
		countdownView.setVisibility(View.VISIBLE);
		blackScreenTimer.start();
	}
    
	final void hideKeyboard() {
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(firmField.getWindowToken(), 0);
	}

	/**
	 * Release string "2.3.3" takes a longer path: it toggles with no flags, hides, forces the
	 * input open again and hides the key_edit view. Every other release uses one forced toggle.
	 */
	final void toggleKeyboard() {
		if(!Build.VERSION.RELEASE.equals("2.3.3")) {
			inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {
			inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(0, 0);

			hideKeyboard();
			inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			findViewById(R.id.key_edit).setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Uses performClick so each toggle's own click listener runs as a user tap would, instead of
	 * clearing shiftDown, altDown or ctrlDown directly.
	 */
	final void resetFuncKeys() {
		if(shiftDown == 1) {
			shiftToggle.performClick();
		}
		if(altDown == 1) {
			altToggle.performClick();
		}
		if(ctrlDown == 1) {
			ctrlToggle.performClick();
		}
	}

	/**
	 * Failures are ignored. The app runs the same without this tracking.
	 */
	private void startActivityTracking() {
		try {
			com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
		} catch (Exception e) {
		}
	}

	private void stopActivityTracking() {
		try {
			com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop(this);
		} catch (Exception e) {

		}
	}

	/**
	 * Sets stateClosed first and drops every queued handler message, so nothing posted earlier
	 * runs against the closing activity. Network teardown happens only when connected is true, and
	 * the process is killed right after finish().
	 */
	final void exitApp() {
		stopActivityTracking();
		stateCode = stateClosed;
		uiHandler.removeCallbacksAndMessages(null);
		if(connected) {
			disconnect();
			if(remoteClient != null) {
				remoteClient.shutdown();
			}
			connector.connectThread.disconnect();
		} 

		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	final void showInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.M589).setInverseBackgroundForced(true)
		.setCancelable(true)
		.setPositiveButton(R.string.M159, new RestartClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	final String findHostAddress() {
		int matchIndex = -1;
		if(session!=null && session.menuEntries != null) {
			// Locking menuEntries keeps its size and indexes stable during both loops, provided
			// writers lock the same list.
			synchronized (session.menuEntries) {
				int count = session.menuEntries.size();
				for(int i=0; i<count; i++) {
					if (remoteId.equalsIgnoreCase(session.menuEntries.get(i).note)) {
						matchIndex = i;
						break;
					}
				}
				if(matchIndex != -1) {
					for(int i=0; i<session.hostNames.length; i++) {
						if (session.hostEntries[i].indexOf(session.menuEntries.get(matchIndex).text) != -1) {
							String addressKey = session.hostEntries[i];
							String address = addressKey.split("%")[0];
							return address;
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * Sends an event with category "ui_action". Any failure of the analytics call is ignored, so
	 * reporting never interrupts the caller.
	 */
	public void sendUiAction(final String label, final String action) {
		try {
			com.google.analytics.tracking.android.EasyTracker.getInstance(this).send(com.google.analytics.tracking.android.MapBuilder.createEvent("ui_action", action, label, null).build());
		} catch (final Exception ignore) {
		}
	}

	/**
	 * Packet layout: command 171, remoteId, 1, sub-command 72, short 1, 1.
	 * sendConnectRequestWithWait differs only in sub-command 73 and its wait dialog.
	 */
	final void sendConnectRequest() {
		PacketBuffer remotePacket = new PacketBuffer(0);
		remotePacket.writeSmallInt(cipher.parseNumber("171"));
		remotePacket.writeString(remoteId, 0);
		remotePacket.writeSmallInt(1); 
		remotePacket.writeSmallInt(cipher.parseNumber("72"));
		remotePacket.writeShortValue(1);
		remotePacket.writeSmallInt(1); 
		connection.enqueue(new Packet(remotePacket.data));
	}

	final void sendConnectRequestWithWait() {
		PacketBuffer remotePacket = new PacketBuffer(0);
		remotePacket.writeSmallInt(cipher.parseNumber("171"));
		remotePacket.writeString(remoteId, 0);
		remotePacket.writeSmallInt(1);
		remotePacket.writeSmallInt(cipher.parseNumber("73"));
		remotePacket.writeShortValue(1);
		remotePacket.writeSmallInt(1); 
		connection.enqueue(new Packet(remotePacket.data));
		// The dialog is dismissed after 120000 ms (two minutes) even if no answer arrives.
		longWaitDialog = ProgressDialog.show(Ralmedor.this, "", ""+getResourceString(R.string.M457),true);
		dismissAfterDelay(longWaitDialog, 120000L);
	}

	/**
	 * Example: a remote width of 1280 shown at scaledWidth 1920 gives zoomX 1.5.
	 */
	final void updateZoomRatio() {
		zoomX = scaledWidth/screenWidth;
		zoomY = scaledHeight/screenHeight;
	}
	
	int loopIndex;
	
	/**
	 * Moves the pointer by panDx and panDy and scrolls the image when the pointer pushes against
	 * the edge band. It then recomputes remoteX and remoteY and queues the new position for the
	 * pointer thread.
	 */
	final void updateViewport() {
		offsetX = offsetX + panDx;
		offsetY = offsetY + panDy;

		// Clamp the offset to 0 .. min(view size, scaled size) - 1, so the pointer never leaves
		// the visible image.
		if(offsetX < 0) {
			offsetX = 0;
		}
		if(offsetY < 0) {
			offsetY = 0;
		}
		if(scaledWidth > viewWidth) {
			if(offsetX > viewWidth-1) {
				offsetX = viewWidth-1;
			}
		} else {
			if(offsetX > scaledWidth-1) {
				offsetX =(int)scaledWidth-1;
			}
		}
		if(scaledHeight > viewHeight) {
			if(offsetY > viewHeight-1) {
				offsetY = viewHeight-1;
			}
		} else {
			if(offsetY > scaledHeight-1) {
				offsetY = (int)scaledHeight-1;
			}
		}

		// Vertical scrolling is considered only when the previous remoteY, scaled, lies at or
		// below edgeTop. It is switched off at scroll 0 with the pointer above edgeBottom, and at
		// the bottom scroll limit with the pointer below edgeTop, so the pointer can reach the
		// image border.
		verticalPanning = false;
		if(remoteY*zoomY >= edgeTop) {
			verticalPanning = true;
			if(offsetY <= edgeBottom && remoteScreen.getScrollY()==0){
				verticalPanning = false;
			} else if(offsetY >= edgeTop && remoteScreen.getScrollY()==(int)(scaledHeight-viewHeight)) {
				verticalPanning = false;
			}
		}
		
		// Inside the band nothing scrolls. Past it, the image scrolls by panDy clamped to 0 ..
		// scaledHeight - viewHeight, and the pointer is pinned to the band edge it crossed, so the
		// image moves instead of the pointer.
		if(verticalPanning) {
			if(offsetY > edgeTop && offsetY < edgeBottom) {
				;
			} else if(remoteScreen.getScrollY()>=0 && remoteScreen.getScrollY()<=scaledHeight-viewHeight) {
				if(remoteScreen.getScrollY()+panDy < 0) {
					remoteScreen.scrollTo(remoteScreen.getScrollX(), 0);
				} else if(remoteScreen.getScrollY()+panDy >= (int)(scaledHeight-viewHeight)) {
					remoteScreen.scrollTo(remoteScreen.getScrollX(), (int)(scaledHeight-viewHeight));
				} else {
					remoteScreen.scrollBy(0, panDy);
				}
				if(offsetY <= edgeTop && panDy<0) {
					offsetY = edgeTop;
				}
				if(offsetY >= edgeBottom && panDy>0) {
					offsetY = edgeBottom;
				}
			} else if(remoteScreen.getScrollY() <= 10) {
				remoteScreen.scrollTo(remoteScreen.getScrollX(), 0);
			} else if(remoteScreen.getScrollY() >= (scaledHeight-viewHeight-10)) {
				remoteScreen.scrollTo(remoteScreen.getScrollX(), (int)(scaledHeight-viewHeight));
			}
		}

		// Same rules on the horizontal axis, using edgeLeft and edgeRight with panDx.
		horizontalPanning = false;
		if(remoteX*zoomX >= edgeLeft) {
			horizontalPanning = true;
			if(offsetX <= edgeRight && remoteScreen.getScrollX() == 0){
				horizontalPanning = false;
			} else if(offsetX >= edgeLeft && remoteScreen.getScrollX()==(scaledWidth-viewWidth)) {
				horizontalPanning = false;
			}
		}

		if(horizontalPanning) {
			if(offsetX > edgeLeft && offsetX < edgeRight) {
				;
			} else if(remoteScreen.getScrollX()>=0 && remoteScreen.getScrollX()<=scaledWidth-viewWidth) {
				if(remoteScreen.getScrollX()+panDx < 0) {
					remoteScreen.scrollTo(0, remoteScreen.getScrollY());
				} else if(remoteScreen.getScrollX()+panDx >= (scaledWidth-viewWidth)) {
					remoteScreen.scrollTo((int)(scaledWidth-viewWidth), remoteScreen.getScrollY());
				} else {
					remoteScreen.scrollBy(panDx, 0);
				}
				if(offsetX <= edgeLeft && panDx<0) {
					offsetX = edgeLeft;
				}
				if(offsetX >= edgeRight && panDx>0) {
					offsetX = edgeRight;
				}
			} else if(remoteScreen.getScrollX() <= 10) {
				remoteScreen.scrollTo(0, remoteScreen.getScrollY());
			} else if(remoteScreen.getScrollX() >= (scaledWidth-viewWidth-10)) {
				remoteScreen.scrollTo((int)(scaledWidth-viewWidth), remoteScreen.getScrollY());
			}
		}

		// Example: offsetX 300, scrollX 200 and zoomX 1.25 give remoteX (300 + 200) / 1.25 = 400.
		pointerImage.setPadding(offsetX, offsetY, 0, 0);
		remoteX = (int)((offsetX + remoteScreen.getScrollX())*(1.0/zoomX));
		remoteY = (int)((offsetY + remoteScreen.getScrollY())*(1.0/zoomY));
		
		// A position is queued only when unlocked, when no frame is loading and when it differs
		// from the last one sent. The pointer thread's failures are ignored.
		if(lockState == 0) {
			if(!sending && (lastPointerX!=remoteX || lastPointerY!=remoteY)) {
				try {
					pointerThread.addPair(remoteX, remoteY);
				} catch(Exception e) {

				}
			}

			lastPointerX = remoteX;
			lastPointerY = remoteY;
		}
	}

	/**
	 * Grows the image by up to 32 steps while keeping the pointer on the same remote pixel. The
	 * maxScale test reads zoomX from the previous pass, because updateZoomRatio runs after it, and
	 * undoes the step that crosses the limit.
	 */
	final void zoomInStep() {
		for (loopIndex = 0; loopIndex <32; loopIndex++) {
			scaledHeight += stepY;
			scaledWidth += stepX;
			if(zoomX >= maxScale) {
				scaledHeight -= stepY;
				scaledWidth -= stepX;
				break;
			}
			remoteScreen.getLayoutParams().height = (int)scaledHeight;
			remoteScreen.getLayoutParams().width = (int)scaledWidth;

			updateZoomRatio(); 

			
			// Inside the band the image scrolls so the remote point stays under the pointer.
			// Example: remoteX 400 at zoomX 1.5 with offsetX 300 scrolls to 300. Left of the band
			// the pointer moves instead; right of it the scroll pins to the right edge and the
			// offset is recomputed.
			if(offsetX >= edgeLeft && offsetX <= edgeRight) {
				remoteScreen.scrollTo((int)(remoteX*zoomX - offsetX), remoteScreen.getScrollY());
			} else if(offsetX < edgeLeft) {
				offsetX = (int)(remoteX*zoomX - remoteScreen.getScrollX());
			} else {
				remoteScreen.scrollTo((int)(scaledWidth-viewWidth), remoteScreen.getScrollY());
				offsetX = (int)(remoteX*zoomX - remoteScreen.getScrollX());
			}

			if(offsetY >= edgeTop && offsetY <= edgeBottom) {
				remoteScreen.scrollTo(remoteScreen.getScrollX(),(int)(remoteY*zoomY - offsetY));
			} else if(offsetY < edgeTop) {
				offsetY = (int)(remoteY*zoomY - remoteScreen.getScrollY());
			} else {
				remoteScreen.scrollTo(remoteScreen.getScrollX(),(int)(scaledHeight-viewHeight));
				offsetY = (int)(remoteY*zoomY - remoteScreen.getScrollY());
			}

			pointerImage.setPadding(offsetX, offsetY, 0, 0);
		}
	}

	/**
	 * Shrinks the image by up to 32 steps. It stops and undoes the step once either side would
	 * reach the view size, so the image stays larger than the view on both axes.
	 */
	final void zoomOutStep() {
		for (loopIndex = 0; loopIndex <32; loopIndex++) {
			scaledHeight -= stepY;
			scaledWidth -= stepX;
			if(scaledHeight <= viewHeight || scaledWidth <= viewWidth) {
				scaledHeight += stepY;
				scaledWidth += stepX;
				break;
			}
			remoteScreen.getLayoutParams().height = (int)scaledHeight;
			remoteScreen.getLayoutParams().width = (int)scaledWidth;
			updateZoomRatio(); // y/ekran yüksekliğine oranı i.e. piksel faktörünü güncelle

			
			if(offsetX >= edgeLeft && offsetX <= edgeRight) {
				remoteScreen.scrollTo((int)(remoteX*zoomX - offsetX), remoteScreen.getScrollY());
			} else if(offsetX < edgeLeft) {
				offsetX = (int)(remoteX*zoomX - remoteScreen.getScrollX());
			}

			if(offsetY >= edgeTop && offsetY <= edgeBottom) {
				remoteScreen.scrollTo(remoteScreen.getScrollX(),(int)(remoteY*zoomY - offsetY));
			} else if(offsetY < edgeTop) {
				offsetY = (int)(remoteY*zoomY - remoteScreen.getScrollY());
			}

			// After each step the scroll is clamped into 0 .. scaled - view, and the offset is
			// recomputed so the pointer stays on the same remote pixel.
			if(remoteScreen.getScrollX()<0) {
				remoteScreen.scrollTo(0, remoteScreen.getScrollY());
				offsetX = (int)(remoteX*zoomX - remoteScreen.getScrollX());
			}

			if(remoteScreen.getScrollY()<0) {
				remoteScreen.scrollTo(remoteScreen.getScrollX(),0);
				offsetY = (int)(remoteY*zoomY - remoteScreen.getScrollY());
			}

			if(remoteScreen.getScrollX()> scaledWidth - viewWidth) {
				remoteScreen.scrollTo((int)(scaledWidth - viewWidth), remoteScreen.getScrollY());
				offsetX = (int)(remoteX*zoomX - remoteScreen.getScrollX());
			}

			if(remoteScreen.getScrollY()> scaledHeight - viewHeight) {
				remoteScreen.scrollTo(remoteScreen.getScrollX(), (int)(scaledHeight - viewHeight));
				offsetY = (int)(remoteY*zoomY - remoteScreen.getScrollY());
			}

			pointerImage.setPadding(offsetX, offsetY, 0, 0);
		}
	}

	/**
	 * Sets a one-shot alarm one second ahead that fires restartIntent, built in onCreate, and then
	 * exits. The alarm survives the process kill in exitApp and relaunches the activity.
	 */
	private void restartApp() {
		AlarmManager alarmManager=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+1000, restartIntent);
		exitApp();
	}

	/**
	 * Distance between the first two touch points, so the event must carry at least two pointers.
	 * Points 3 and 4 pixels apart on x and y give 5.
	 */
	float calcTouchSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Queues the key on keySender together with the current modifier mask. keySender exists only
	 * between onSessionStart and disconnect.
	 */
	void sendKey(int keyCode, byte down) {
		keySender.addCommand(down, computeModifierMask(), keyCode);
	}

	/**
	 * Action 0 starts a session through startSessionA and 1 through startSessionB. Any other value
	 * asks for a password first.
	 */
	void handleDialogChoice(int action, int response, Context context, DialogInterface dialog) {
		if(action==0) {
			startSessionA(response);
		} else if(action==1) {
			startSessionB(response);
		} else {
			showInputDialog(response, context, dialog);
		}
	}

	/**
	 * The calling dialog is dismissed before the password prompt opens. SearchClickListener
	 * receives the input field and the chosen response index.
	 */
	void showInputDialog(int response, Context context, DialogInterface dialog) {

		dialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		InputFilter[] filters = new InputFilter[1]; // 15 char limit
		filters[0] = new InputFilter.LengthFilter(15);
		input.setFilters(filters);
		builder.setView(input);
		builder.setMessage(getResourceString(R.string.M7))
		.setCancelable(false)
		.setPositiveButton(getResourceString(R.string.M159), new SearchClickListener(this, input, response))
		.setNegativeButton(getResourceString(R.string.M163), new CloseClickListener(this));
		AlertDialog alert = builder.create();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		alert.show();
	}

	/**
	 * The Handler binds to the calling thread's looper, so this must run on a thread that has one,
	 * such as the UI thread.
	 */
	private void dismissAfterDelay(AlertDialog dialog, long delay) {
		Handler h = new Handler();        
        h.postDelayed(new DialogDismisser(this,dialog), delay);
	}

	/**
	 * The password is kept in sessionPassword for sendAuthentication. Buttons stay disabled until
	 * resetConnectionUi enables them again. The login timer is swapped for the connect timer.
	 */
	void sendLoginRequest(String user, String password, byte mode) {
		setConnectButtonsEnabled(false); 
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getResourceString(R.string.M301));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		waitDialog.setCancelable(false); 
		waitDialog.show();
		sessionPassword = password;
		// Login packet layout: command 59, user, 1, 2, password, mode.
		loginPacket = new PacketBuffer(0);
		loginPacket.writeSmallInt(cipher.parseNumber("59"));
		loginPacket.writeString(user, 0);
		loginPacket.writeSmallInt(1);
		loginPacket.writeSmallInt(2);
		loginPacket.writeString(password, 0);
		loginPacket.writeSmallInt(mode);
		connection.enqueue(new Packet(loginPacket.data));
		loginTimer.cancel();
		connectTimer.start();
		loginPacket = null;
	}

	/**
	 * Builds a one-line report from the description, app version, device, API level, seconds since
	 * launch and stack trace. It sends the report as an analytics event and then restarts the app.
	 */
	void reportError(Throwable e, String description) {
		if (description == null) {
			description = ""; 
		}
		
		String stack = e!=null?Log.getStackTraceString(e):"";
		
		String error = "Mesaj:" + description
				+ " - version:" + getAppVersion()
				+ " - cihaz:" + getDeviceModel()
				+ ":API:" + getSdkVersion()
				+ "-:SURE:"
				+ ((System.currentTimeMillis() - launchTime) / 1000L) + "sn - "
				+ stack;
		
		// Reports are cut to 400 characters, so with a long stack trace only its opening part is
		// kept.
		if(error.length() > 400) { 
			error = error.substring(0, 400);
		}
		
		sendUiAction(error, "HATA");

		restartApp();
	}

	/**
	 * Switches the UI into session mode. The order matters: lock state and license bars come
	 * first, then the zoom and layout fields, then the worker threads and timers, and finally the
	 * stored remote coordinates and the fit to the screen.
	 */
	void onSessionStart(ServerConnection reader) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		countdownView.setVisibility(View.INVISIBLE);	
		hideKeyboard();

		 // lockState starts equal to lockFlag, and the input paths test lockState.
		 lockFlag = session.lockMode;
		 lockState = lockFlag;
		 
		 if(session.isLicensed()){
			 addDescBar.getLayoutParams().height = addDescHeight;
		 }
		 updateMemoryLevel();
		// An unlicensed, unlocked session on a device flagged largeScreen starts the countdown
		// right away and marks pendingRemoteMode, which resumeCountdown and the close packet later
		// use.
		if(!session.isLicensed() && lockFlag == 0 && largeScreen) {
			pendingRemoteMode = 1;
			countdownView.setVisibility(View.VISIBLE);
			blackScreenTimer.start();
		}
		if(session.isLicensed() && lockFlag == 0) {
			blackScreenBar.getLayoutParams().height = blackBarHeight;
			blackScreenBar.invalidate();
			if(lastMode != 5) {
				restartBar.getLayoutParams().height = restartHeight;
			}
			restartBar.invalidate();
		}

		startTime = System.currentTimeMillis();

		progressBar.setVisibility(View.INVISIBLE);
		remoteId = reader.remoteId;
		// Value 10 is the live-session state that the key handlers and disconnect test for.
		stateCode = 10;

		// Zoom starts at 1:1, with the scaled size equal to the remote screen size, and may grow
		// up to the display density.
		maxScale = metrics.density; 
		
		scaledHeight = screenHeight;
		scaledWidth = screenWidth;
		computeLayout();
		
		stepX = 1.0;
		stepY = (scaledHeight*1.0)/scaledWidth;

		fullHeight = screenHeight;
		fullWidth = screenWidth;

		remoteX = 0;
		remoteY = 0;
		offsetX = 0;
		offsetY = 0;
		pointerImage.setPadding(offsetX, offsetY, 0, 0);

		remoteScreen.setKeepScreenOn(true);

		remoteScreen.getLayoutParams().height = screenHeight;
		remoteScreen.getLayoutParams().width = screenWidth;
		remoteScreen.scrollTo(0, 0);

		remoteScreen.setImageBitmap(remoteBitmap);
		updateZoomRatio();

		// Both workers get remoteId and this activity. They are stopped through their running
		// flags in disconnect.
		pointerThread = new HeartbeatThread(remoteId, this);
		pointerThread.start();

		keySender = new PacketSender(remoteId, this);
		keySender.start();

		// connectTimer is no longer needed once the session exists. sessionTimer starts,
		// ElapsedTimeTask runs every second, and PeriodicSendTask first runs after 180000 ms
		// (three minutes) and then every three minutes.
		connectTimer.cancel();
		sessionTimer.start();

		clockTimer = new Timer(); 
		clockTimer.schedule(new ElapsedTimeTask(this), 1000, 1000);

		refreshTimer = new Timer(); 
		refreshTimer.schedule(new PeriodicSendTask(this), 180000L, 180000L);


		// The checkbox of the current quality is made unclickable so only the other one can be
		// chosen. A lock of 1 disables both.
		qualityMode = reader.colorMode;
		if(qualityMode == 0) {
			lowQualityCheck.setChecked(true);
			highQualityCheck.setChecked(false);
			lowQualityCheck.setClickable(false);
		} else {
			lowQualityCheck.setChecked(false);
			highQualityCheck.setChecked(true);
			highQualityCheck.setClickable(false);
		}
		if(lockFlag == 1) {
			lowQualityCheck.setClickable(false);
			highQualityCheck.setClickable(false);
		} else if(lockFlag == 0){
			if(highQualityCheck.isChecked()) {
				lowQualityCheck.setClickable(true);
				highQualityCheck.setClickable(false);
			} else {
				lowQualityCheck.setClickable(false);
				highQualityCheck.setClickable(true);
			}
		}
		// One base event is always sent. The pendingAction value adds a second event that names
		// how the session was reached.
		sendUiAction("BAGLANTIKURDUM", "BAGLANTIKURDUM");
		if(pendingAction == 1) {
			sendUiAction("DESTEKTEKLIFI", "BAGLANTIKURDUM");
		} else if(pendingAction == 2) {
			sendUiAction("SUNUMTEKLIFI", "BAGLANTIKURDUM");
		}
		 else if(pendingAction == 3) {
				sendUiAction("SIFREYLE", "BAGLANTIKURDUM");
			}
		
		 // A lock of 1 also collapses the linear_cad row to height 0. Otherwise that row gets back
		 // the height saved in onCreate.
		 if(lockFlag == 1) {
			 showCursorCheck.setClickable(false);
			 findViewById(R.id.linear_cad).getLayoutParams().height = 0;
		 }else if(lockFlag == 0) {
			 showCursorCheck.setClickable(true);
			 findViewById(R.id.linear_cad).getLayoutParams().height = linearCadHeight;
		 }
		 
		// Each '%'-separated part of remoteDesc becomes a row: the first in gray, the rest in
		// white. The rows are added to otherConnections and recorded in shownLines so disconnect
		// can remove exactly this many.
		String link[] = remoteDesc.split("%");
		shownLines = new LinkedList();
		for(int i=0; i<link.length; i++) {
			TextView myTxt = new TextView(this); 
			myTxt.setText(link[i]);
			shownLines.add(link[i]);
			if(i==0) {
				myTxt.setTextColor(Color.GRAY);
			} else {
				myTxt.setTextColor(Color.WHITE);
			}
			myTxt.setTextSize(15);
			otherConnections.addView(myTxt);
		}

		if(!Build.VERSION.RELEASE.equals("2.3.3")) {
			findViewById(R.id.key_edit).setVisibility(View.INVISIBLE);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);		

		tabHost.setCurrentTab(3);
		waitDialog.dismiss();

		// Recompute the remote position from the reset offset and scroll before fitToScreen,
		// because the zoom steps use remoteX and remoteY to keep the pointer in place.
		remoteX = (int)((offsetX + remoteScreen.getScrollX())*(1.0/zoomX));
		remoteY = (int)((offsetY + remoteScreen.getScrollY())*(1.0/zoomY));
		fitToScreen();
		loadingFrame = false;
	}

	/**
	 * During stateOpen, progress goes to the dialog, divided by progressDivisor. Otherwise it drives
	 * the inline bar. At the maximum it clears sending, which lets pointer and mouse packets flow
	 * again.
	 */
	void onLoadProgress(ServerConnection reader, int p) {
		if(stateCode == stateOpen) {
			try {
				waitDialog.setProgress(p/progressDivisor);
			} catch(Exception e) {

			}
		} else {
			// Outside stateOpen the inline bar shows raw progress.
			progressBar.setProgress(p);
			if(p >= progressBar.getMax()) {
				progressBar.setVisibility(View.INVISIBLE);
				progressBar.setProgress(0);
				// At the maximum the bar hides and resets. The reader's byte count and pause flag
				// are cleared together with sending, so pointer and mouse packets may flow again.
				reader.receivedBytes = 0;
				sending = false;
				reader.paused = false;
			} 
		}
	}

	/**
	 * lost selects the dialog text. The dialog appears whether or not a connection was active.
	 */
	void handleDisconnect(boolean lost) {
		if(remoteClient != null) {
			remoteClient.shutdown();
		}
		// The session UI is torn down only while a session is live (stateCode 10). The connector's
		// thread is closed whenever connected was true.
		if(connected) {
			connected = false;
			if(stateCode == 10) {
				disconnect();
			}
			connector.connectThread.disconnect();
			showReconnectDialog(lost);
		} 
		else {
			showReconnectDialog(lost);
		}
	}

	/**
	 * Sends a symbol as a sequence of remote key codes, using shift or alt+ctrl around a base key.
	 * Returns true when it sent one, so onKeyUp skips the plain mapping. Example: '>' sends shift
	 * down, 226 down and up, then shift up, while '<' sends 226 alone.
	 */
	private boolean handleCharKey(char c) {
		// With any on-screen modifier toggled, the method returns false and the plain mapping
		// applies instead.
		if(shiftDown == 0 && altDown == 0 && ctrlDown == 0) {
			if ('@' == c) {
				// pressAltCtrl/releaseAltCtrl wrap the key in Alt+Ctrl. Each skips any modifier
				// the user already toggled, so a toggled key is never released here.
				pressAltCtrl();
				sendKey(81, (byte)1);
				sendKey(81, (byte)0);
				releaseAltCtrl();
			} else if ('"' == c) {
				releaseHeldShift();
				sendKey(192, (byte)1);
				sendKey(192, (byte)0);
			} else if ('\'' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(50, (byte)1);
				sendKey(50, (byte)0);
				releaseShift();
			} else if ('#' == c) {
				pressAltCtrl();
				sendKey(51, (byte)1);
				sendKey(51, (byte)0);
				releaseAltCtrl();
			} else if ('+' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(52, (byte)1);
				sendKey(52, (byte)0);
				releaseShift();
			} else if ('^' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(51, (byte)1);
				sendKey(51, (byte)0);
				releaseShift();
			} else if ('=' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(48, (byte)1);
				sendKey(48, (byte)0);
				releaseShift();
			} else if (';' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(188, (byte)1);
				sendKey(188, (byte)0);
				releaseShift();
			} else if (':' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(190, (byte)1);
				sendKey(190, (byte)0);
				releaseShift();
			} else if ('{' == c) {
				pressAltCtrl();
				sendKey(55, (byte)1);
				sendKey(55, (byte)0);
				releaseAltCtrl();
			} else if ('}' == c) {
				pressAltCtrl();
				sendKey(48, (byte)1);
				sendKey(48, (byte)0);
				releaseAltCtrl();
			} else if ('[' == c) {
				pressAltCtrl();
				sendKey(56, (byte)1);
				sendKey(56, (byte)0);
				releaseAltCtrl();
			} else if (']' == c) {
				pressAltCtrl();
				sendKey(57, (byte)1);
				sendKey(57, (byte)0);
				releaseAltCtrl();
			} else if ('\\' == c) {
				pressAltCtrl();
				sendKey(223, (byte)1);
				sendKey(223, (byte)0);
				releaseAltCtrl();
			} else if ('<' == c) {
				releaseHeldShift();
				sendKey(226, (byte)1);
				sendKey(226, (byte)0);
			} else if ('>' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(226, (byte)1);
				sendKey(226, (byte)0);
				releaseShift();
			} else if ('/' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(55, (byte)1);
				sendKey(55, (byte)0);
				releaseShift();
			} else if ('*' == c) {
				releaseHeldShift();
				sendKey(223, (byte)1);
				sendKey(223, (byte)0);
			} else if ('?' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(223, (byte)1);
				sendKey(223, (byte)0);
				releaseShift();
			} else if ('&' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(54, (byte)1);
				sendKey(54, (byte)0);
				releaseShift();
			} else if ('(' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(56, (byte)1);
				sendKey(56, (byte)0);
				releaseShift();
			} else if (')' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(57, (byte)1);
				sendKey(57, (byte)0);
				releaseShift();
			} else if ('$' == c) {
				pressAltCtrl();
				sendKey(52, (byte)1);
				sendKey(52, (byte)0);
				releaseAltCtrl();
			} else if ('%' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(53, (byte)1);
				sendKey(53, (byte)0);
				releaseShift();
			} else if ('-' == c) {
				releaseHeldShift();
				sendKey(189, (byte)1);
				sendKey(189, (byte)0);
			} else if ('_' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(189, (byte)1);
				sendKey(189, (byte)0);
				releaseShift();
			} else if (',' == c) {
				releaseHeldShift();
				sendKey(188, (byte)1);
				sendKey(188, (byte)0);
			} else if ('.' == c) {
				releaseHeldShift();
				sendKey(190, (byte)1);
				sendKey(190, (byte)0);
			} else if ('!' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(49, (byte)1);
				sendKey(49, (byte)0);
				releaseShift();
			} else if ('|' == c) {
				releaseHeldShift();
				pressAltCtrl();
				sendKey(226, (byte)1);
				sendKey(226, (byte)0);
				releaseAltCtrl();
			} else if ('~' == c) {
				releaseHeldShift();
				pressAltCtrl();
				sendKey(221, (byte)1);
				sendKey(221, (byte)0);
				releaseAltCtrl();
			} else if ('`' == c) {
				releaseHeldShift();
				pressAltCtrl();
				sendKey(188, (byte)1);
				sendKey(188, (byte)0);
				releaseAltCtrl();
			} else if('ç' == c) {
				releaseHeldShift();
				sendKey(220, (byte)1);
				sendKey(220, (byte)0);
			} else if('Ç' == c) {
				releaseHeldShift();
				pressShiftDown();
				sendKey(220, (byte)1);
				sendKey(220, (byte)0);
				releaseShift();
			} else {
				// A character outside this table returns false, and onKeyUp falls back to
				// mapKeyCode.
				return false;
			}
			return true;
		} 
		return false;
	}

	/**
	 * Key-down twin of mapKeyCode with the same table. The only difference is that key 59 sets
	 * shiftKeyHeld to 1 instead of clearing it. Keep the two tables in step, or a key can go down on
	 * the remote side and never come up.
	 */
	private int mapKeyDownCode(int keyCode) {
		if(keyCode>=7 && keyCode <=16 && shiftKeyHeld==0) {
			keyCode = keyCode+41;
		} else if (keyCode>=29 && keyCode <=54 ) {
			if(keyCode == 37) {
				keyCode = 222;
			} else {
				keyCode = keyCode+36;
			}
		} else if (keyCode == 62 ) {
			keyCode = 32; // space
		} else if(keyCode == 66) {
			keyCode = 13; // enter
		} else if(keyCode == 67) {
			keyCode = 8; // backspace
		} else if(keyCode == 59) {
			// Key 59 pressed while the on-screen shift is toggled maps to 500, so no second shift
			// press is sent.
			shiftKeyHeld = 1;
			keyCode = 16; // shift
			if(shiftDown != 0) {
				keyCode = 500; // shift is already held
			}
		} else {
			keyCode = 500; // 500 => unknown key code
		}
		return keyCode;
	}

	/**
	 * Clears the pending flag and updates the label. State 1 also shows a dialog, which closes
	 * after five seconds.
	 */
	final void showBlackScreenState(int state) {
		blackScreenPending = false;
		if(state == 1) {
			blackScreenView.setText(getResourceString(R.string.M460));
			showMessageResId(R.string.M568);
		} else {
			blackScreenView.setText(getResourceString(R.string.M459));
		}
	}


	/**
	 * Maps server codes 400 to 430 to messages. A code not listed, such as 421, shows an empty
	 * toast.
	 */
	final void showConnectError(int messageCode) {
		String message = "";
		switch(messageCode) {
		case 400:
			message = ""+getResourceString(R.string.M339);
			break;
		case 401:
			message = ""+getResourceString(R.string.M336);
			break;
		case 402:
			message = ""+getResourceString(R.string.M342);
			break;
		case 403:
			message = ""+getResourceString(R.string.M340);
			break;
		case 404:
			message = ""+getResourceString(R.string.M341);
			break;
		case 405:
			message = ""+getResourceString(R.string.M360);
			break;
		case 406:
			message = ""+getResourceString(R.string.M423);
			break;
		case 407:
			message = ""+getResourceString(R.string.M450);
			break;
		case 408:
			message = ""+getResourceString(R.string.M358);
			break;
		case 420:
			message = ""+getResourceString(R.string.M351);
			break;
		case 422:
			message = ""+getResourceString(R.string.M352);
			break;
		case 423:
			message = ""+getResourceString(R.string.M353);
			break;
		case 424:
			message = ""+getResourceString(R.string.M354);
			break;
		case 425:
			message = ""+getResourceString(R.string.M355);
			break;
		case 426:
			message = ""+getResourceString(R.string.M407);
			break;
		case 427:
			message = ""+getResourceString(R.string.M408);
			break;
		case 428:
			message = ""+getResourceString(R.string.M325);
			break;
		case 429:
			message = ""+getResourceString(R.string.M323);
			break;
		case 430:
			message = ""+getResourceString(R.string.M448);
		}

		showToast(message, Toast.LENGTH_SHORT);
	}

	/**
	 * Codes 1 to 17 map to messages, and all but 7, 11 and 13 get a trailing "!". Any other code
	 * shows an empty toast.
	 */
	final void showErrorMessage(int messageCode) {
		String message = "";
		switch(messageCode) {
		case 1:
			message = getResourceString(R.string.M311)+"!";
			break;
		case 2:
			message = getResourceString(R.string.M312)+"!";
			break;
		case 3:
			message = getResourceString(R.string.M313)+"!";
			break;
		case 4:
			message = getResourceString(R.string.M314)+"!";
			break;
		case 5:
			message = getResourceString(R.string.M315)+"!";
			break;
		case 6:
			message = getResourceString(R.string.M316)+"!";
			break;
		case 7:
			message = getResourceString(R.string.M317);
			break;
		case 8:
			message = getResourceString(R.string.M318)+"!";
			break;
		case 9:
			message = getResourceString(R.string.M319)+"!";
			break;
		case 10:
			message = getResourceString(R.string.M320)+"!";
			break;
		case 11:
			message = getResourceString(R.string.M321);
			break;
		case 12:
			message = getResourceString(R.string.M322)+"!";
			break;
		case 13:
			message = getResourceString(R.string.M323);
			break;
		case 14:
			message = getResourceString(R.string.M324)+"!";
			break;
		case 15:
			message = getResourceString(R.string.M425)+"!";
			break;
		case 16:
			message = getResourceString(R.string.M423)+"!";
			break;
		case 17:
			message = getResourceString(R.string.M448)+"!";
			break;
		}
		showToast(message, Toast.LENGTH_SHORT);
	}

	/**
	 * Reads a stored value. If there is none, it makes 15 random digits and commits them, so later
	 * calls return the same value. "?" is returned only if the generator itself gave an empty
	 * string.
	 */
	final String getStoredVersion() {
	    String value = prefs.getString("numaramiver", "");
		if(value.equals("")) {
			value = Util.randomDigits(15);
			prefsEditor.putString("numaramiver", value);
			prefsEditor.commit();
		}
		if(value.equals("")){
			value = "?";
		}
		return value;
	}

	/**
	 * Ctrl down, V down, V up, Ctrl up. Code 86 matches what mapKeyCode gives for Android key 50
	 * (50 + 36).
	 */
	private void sendCtrlV() {
		sendKey(17, (byte)1);
		sendKey(86, (byte)1);
		sendKey(86, (byte)0);
		sendKey(17, (byte)0);
	}

	/**
	 * Starts the 30 s login timer and sends command 239 with action 1 and the text that
	 * session.findText returns for the chosen nick. pendingAction 1 is reported later by
	 * onSessionStart.
	 */
	private void startSessionA(int response) {
		loginTimer.start();
		actionCode = 1;
		loginPacket = new PacketBuffer(0);
		loginPacket.writeSmallInt(cipher.parseNumber("239"));
		loginPacket.writeSmallInt(actionCode);
		loginPacket.writeString(session.findText(userList.nicks[response]), 0);
		connection.enqueue(new Packet(loginPacket.data));
		loginPacket = null;
		waitDialog = ProgressDialog.show(Ralmedor.this, "", ""+getResourceString(R.string.M232),true);
		pendingAction = 1;
	}

	/**
	 * Any physically held shift is released first, so the combination is alt+ctrl only. Alt is
	 * pressed before ctrl, and releaseAltCtrl lets go of them in the opposite order.
	 */
	private void pressAltCtrl() {
		releaseHeldShift();
		if(altDown == 0) {
			sendKey(18, (byte)1);
		}
		if (ctrlDown == 0) {
			sendKey(17, (byte)1);
		}
	}

	/**
	 * Same packet as startSessionA but with action 2, its own wait message and pendingAction 2.
	 */
	private void startSessionB(int response) {
		loginTimer.start();
		actionCode = 2;
		loginPacket = new PacketBuffer(0);
		loginPacket.writeSmallInt(239);
		loginPacket.writeSmallInt(actionCode);
		loginPacket.writeString(session.findText(userList.nicks[response]), 0);
		connection.enqueue(new Packet(loginPacket.data));
		loginPacket = null;
		waitDialog = ProgressDialog.show(Ralmedor.this, "", ""+getResourceString(R.string.M233),true);
		pendingAction = 2;
	}

	private void releaseAltCtrl() {
		if (ctrlDown == 0) {
			sendKey(17, (byte)0);
		}
		if (altDown == 0) {
			sendKey(18, (byte)0);
		}
	}

	/**
	 * Command 157, mode, remoteId. sendMode uses the same layout with command 169.
	 */
	final void sendSetting(int mode) {
		PacketBuffer sessionPacket = new PacketBuffer(0);
		sessionPacket.writeSmallInt(cipher.parseNumber("157"));
		sessionPacket.writeSmallInt(mode);
		sessionPacket.writeString(remoteId, 0);
		connection.enqueue(new Packet(sessionPacket.data));
	}

	/**
	 * If the physical key 59 is held (shiftKeyHeld 1) but shift was not toggled on screen, this sends
	 * a shift release first. The symbol sequences below then start from a known unshifted state.
	 */
	private void releaseHeldShift() {
		if (shiftKeyHeld == 1 && shiftDown == 0) {
			sendKey(16, (byte)0);
		}
	}

	final void sendMode(int mode) {
		PacketBuffer sessionPacket = new PacketBuffer(0);
		sessionPacket.writeSmallInt(cipher.parseNumber("169"));
		sessionPacket.writeSmallInt(mode);
		sessionPacket.writeString(remoteId, 0);
		connection.enqueue(new Packet(sessionPacket.data));
	}

	/**
	 * A toggled shift is already down on the remote side, so both this and releaseShift leave it
	 * alone.
	 */
	private void pressShiftDown() {
		if (shiftDown == 0) {
			sendKey(16, (byte)1);
		}
	}
	/**
	 * Uses the same 171 envelope as sendConnectRequest (remoteId, 1, inner command, short 1), with
	 * inner command 25 and keyCode as the final value.
	 */
	final void sendKeyCodePacket(int keyCode) {
		PacketBuffer sessionPacket = new PacketBuffer(0);
		sessionPacket.writeSmallInt(cipher.parseNumber("171"));
		sessionPacket.writeString(remoteId, 0);
		sessionPacket.writeSmallInt(1);
		sessionPacket.writeSmallInt(cipher.parseNumber("25"));
		sessionPacket.writeShortValue(1);
		sessionPacket.writeSmallInt(keyCode);
		connection.enqueue(new Packet(sessionPacket.data));
	}

	private void releaseShift() {
		if (shiftDown == 0) {
			sendKey(16, (byte)0);
		}
	}

	/**
	 * Tries the direct datagram session first, then prevConnection, then the main connection. Only
	 * the last route names remoteId in the packet, and the direct route adds a 0 after the
	 * command. Unlike sendMouseButton, this is not held back while sending is true.
	 */
	final void sendMouseEvent(int event) {
		Session remoteSession;
		if(remoteClient != null) {
			remoteSession = remoteClient.findLiveSession(remoteId, true);
		} else {
			remoteSession = null;
		}	

		actionPacket = new PacketBuffer(0);
		actionPacket.writeSmallInt(cipher.parseNumber("140"));
		if(remoteSession != null) {
			actionPacket.writeSmallInt(0);
			actionPacket.writeIntValue(event);
			actionPacket.writeIntValue(remoteX);
			actionPacket.writeIntValue(remoteY);
			// The first argument false and the 0 id differ from sendMouseButton and sendTextInput,
			// which take a fresh nextId and pass true.
			remoteClient.datagramSender.enqueue(new app.net.Packet(false, remoteSession.getKey(),remoteSession.getHost(), remoteSession.getPort(), actionPacket, 0, false, remoteClient.getCipher(remoteSession.getKey()),false), false);
		} else if(prevConnection != null) {
			actionPacket.writeIntValue(event);
			actionPacket.writeIntValue(remoteX);
			actionPacket.writeIntValue(remoteY);
			prevConnection.enqueue(new Packet(actionPacket.data));
		} else {
			actionPacket.writeString(remoteId, 0);
			actionPacket.writeIntValue(event);
			actionPacket.writeIntValue(remoteX);
			actionPacket.writeIntValue(remoteY);
			connection.enqueue(new Packet(actionPacket.data));
		}
	}
	
	/**
	 * The view height leaves 50 dp for the bars. Example: 1920 px at density 3 gives 1770, so
	 * edgeTop 442 and edgeBottom 1327. A 1080 px width gives edgeLeft 270 and edgeRight 810.
	 */
	private void computeLayout() {
		viewHeight = (int)(metrics.heightPixels-50*metrics.density);
		viewWidth = metrics.widthPixels;

		edgeTop    = viewHeight/4;
		edgeBottom = viewHeight*3/4;

		edgeLeft  = viewWidth/4;
		edgeRight = viewWidth*3/4;
	}

	/**
	 * Returns to the first tab with cleared fields, clickable buttons and a dismissed wait dialog,
	 * then starts ColorTableBuilder on a new thread.
	 */
	final void resetConnectionUi() {
		hintView.setText(getResourceString(R.string.M5)+" "+getResourceString(R.string.M6));

		tabHost.setVisibility(View.VISIBLE);
		idField.setText("");
		passwordField.setText("");
		setConnectButtonsEnabled(true);
		setLoginButtonsEnabled(true);
		savedLoginButton.setText(getResourceString(R.string.M17));

		serverCode = 0;
		loggedIn = false;
		tabHost.setCurrentTab(0);
		waitDialog.dismiss();

		new Thread(new ColorTableBuilder(this)).start();
	}


	final void openAuthorityPage() {
		sendUiAction("BUNEDIRBUTONUTIKLAMA", "EKRANAULASAMAMA");
		
		Locale locale = new Locale("tr","TR");
		String url = "http://www.vendor.example/site/authority";
		String language;
		// The page suffix is TR only when the default locale equals tr_TR; every other locale gets
		// ENG, followed by ".htm".
		if(locale.equals(Locale.getDefault())) {
			language = "TR";
		}else {
			language = "ENG";
		}
		url += language;
		url += ".htm";
	
		openUrl(url);
	}

	
	/**
	 * With no countdown pending, this starts one for unlicensed largeScreen sessions. With one
	 * pending, each call alternates between pausing and resuming it.
	 */
	final void resumeCountdown() {
		if(lockState == 1) {
			hideKeyboard();
			if(!funcMenuOpen) {
				hideFuncButton.performClick();
			}
		}
		if(pendingRemoteMode != 1) {
			if(!session.isLicensed() && largeScreen) {
				pendingRemoteMode = 1;
				countdownView.setVisibility(View.VISIBLE);
				blackScreenTimer.start();
			}
		}
		else {
			if (!session.isLicensed() && largeScreen) {
				if(!timerPaused) { 										
					blackScreenTimer.cancel();
					timerPaused = true;
					// A paused countdown is rebuilt from the seconds shown in countdownView, which
					// must hold a plain integer. A display of 42 gives a new 42000 ms timer that
					// the next call starts.
					blackScreenTimer = new TimeoutCountdown(this, Integer.parseInt(countdownView.getText().toString())*1000, 1000);
				} else {
					blackScreenTimer.start();
					timerPaused = false;
				}
			}
		}
	}


	final void switchTab() {
		if(serverCode ==5) {
			tabHost.setCurrentTab(2);
		} else {
			tabHost.setCurrentTab(0);
		}
	}


	/**
	 * peakMemoryLevel keeps the highest value seen. Once it passes the session limit, largeScreen
	 * stays true.
	 */
	final void updateMemoryLevel() {
		memoryLevel = cipher.sumRecent(this.getApplicationContext());
		if(peakMemoryLevel < memoryLevel) {			
			peakMemoryLevel = memoryLevel;
		}
		
		if(peakMemoryLevel > session.usageLimit){
			largeScreen = true;
		}
	}

	/**
	 * Grows the image while zoomX is below maxScale and the height is still under the view height,
	 * then backs off with one zoomOutStep. The same is repeated on the width, using zoomY as the
	 * test.
	 */
	private void fitToScreen() {
		int threshold = 0;
		if (zoomX < maxScale && scaledHeight < viewHeight) {
			while (zoomX < maxScale && scaledHeight < viewHeight) {
				zoomInStep();
				threshold++;
				// The cap of 100 rounds, each of up to 32 steps, ends the loop if the size never
				// reaches the view.
				if (threshold > 100) {
					break;
				}
			}
			zoomOutStep();
		}

		threshold = 0;
		if (zoomY < maxScale && scaledWidth < viewWidth) {
			while (zoomY < maxScale && scaledWidth < viewWidth) {
				zoomInStep();
				threshold++;
				if (threshold > 100) {
					break;
				}
			}
			zoomOutStep();
		}
	}
	
	/**
	 * Resets the zoom to 1:1 at scroll 0, puts the pointer at the top-left and then fits the image
	 * to the view again. onConfigurationChanged does the same after reloading the metrics.
	 */
	final void resetViewport() {
		scaledHeight = screenHeight;
		scaledWidth = screenWidth;
		fullHeight = screenHeight;
		fullWidth = screenWidth;
		stepX = 1.0;
		stepY = (scaledHeight*1.0)/scaledWidth;
	
		remoteScreen.getLayoutParams().height = screenHeight;
		remoteScreen.getLayoutParams().width = screenWidth;
		
		
		remoteScreen.scrollTo(0, 0);

		offsetX = 0;
		offsetY = 0;
		pointerImage.setPadding(offsetX, offsetY, 0, 0);

		updateZoomRatio();
		remoteX = (int)((offsetX + remoteScreen.getScrollX())*(1.0/zoomX));
		remoteY = (int)((offsetY + remoteScreen.getScrollY())*(1.0/zoomY));
		remoteScreen.setImageBitmap(remoteBitmap);
		frameImage.setVisibility(View.INVISIBLE);
		fitToScreen();
	}

	/**
	 * The result goes into modifierCode and is returned. All three give 7, shift+alt 6, ctrl+alt
	 * 5, ctrl+shift 4, ctrl 3, alt 2, shift 1 and none 0. Example: ctrl with shift gives 4.
	 */
	public byte computeModifierMask () {
		int combination = 0;
		combination |= (shiftDown == 1?1:0) & (altDown == 1?1:0) & (ctrlDown == 1?1:0);
		if(combination!=0) {
			modifierCode = 7;
		} else {
			combination = 0;
			combination |= (shiftDown == 1?1:0) & (altDown == 1?1:0);
			if(combination!=0) {
				modifierCode = 6;
			} else {
				combination = 0;
				combination |= (ctrlDown == 1?1:0) & (altDown == 1?1:0);
				if(combination!=0) {
					modifierCode = 5;
				} else {
					combination = 0;
					combination |= (ctrlDown == 1?1:0) & (shiftDown == 1?1:0);
					if(combination!=0) {
						modifierCode = 4;
					} else if(ctrlDown == 1) {
						modifierCode = 3;
					} else if(altDown == 1) {
						modifierCode = 2;
					} else if(shiftDown == 1) {
						modifierCode = 1;
					} else {
						modifierCode = 0;
					}
				}
			}
		}
		return modifierCode;
	}

	/**
	 * Turns an Android key code into the code sent on key release. Digit keys 7..16 add 41 (7
	 * becomes 48, 16 becomes 57). Letter keys 29..54 add 36 (29 becomes 65), except 37, which
	 * becomes 222. 500 is the "do not send" marker that callers test for. Digits map only while
	 * shiftKeyHeld is 0, so a digit pressed while shift is held returns 500.
	 */
	public int mapKeyCode(int keyCode) {
		if(keyCode>=7 && keyCode <=16 &&  shiftKeyHeld==0) {
			keyCode = keyCode+41;
		} else if (keyCode>=29 && keyCode <=54) {
			if(keyCode == 37) {
				keyCode = 222;
			} else {
				keyCode = keyCode+36;
			}
		} else if (keyCode == 62 ) {
			keyCode = 32; // space
		} else if(keyCode == 66) {
			keyCode = 13; // enter
		} else if(keyCode == 67) {
			keyCode = 8; // backspace
		} else if(keyCode == 59) {
			// On release of key 59, this resets shiftKeyHeld. The key-down twin sets it to 1, so
			// shiftKeyHeld is 1 exactly while that key is held.
			shiftKeyHeld = 0;
			keyCode = 16; // shift
			if(shiftDown != 0) {
				keyCode = 500; // shift is already held
			}
		} else {
			keyCode = 500; // 500 => unknown key code
		}
		return keyCode;
	}

	String md5OfFile(String fileName, String bulid)
			throws IOException, NoSuchAlgorithmException {
		FileInputStream fis = new FileInputStream(fileName);
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// The file is read in 812-byte chunks until read returns no more bytes.
		byte[] buffer = new byte[812];
		int bytesRead;
		while ((bytesRead = fis.read(buffer)) > 0) {
			digest.update(buffer, 0, bytesRead);
		}

		byte[] md5Values = digest.digest();

		fis.close();

		// %032x pads with leading zeros, so a digest that starts with a zero byte still prints as
		// 32 hex digits.
		return String.format("%032x", new BigInteger(1, md5Values));
	}

	/**
	 * Sends a mouse button action at the given remote coordinates by the same three routes as
	 * sendMouseEvent. Nothing is sent while a frame is loading.
	 */
	public void sendMouseButton(byte action, byte button, int x, int y){
		if (!sending){
			Session remoteSession;
			if(remoteClient != null) {
				remoteSession = remoteClient.findLiveSession(remoteId, true);
			} else {
				remoteSession = null;
			}
			mousePacket = new PacketBuffer(0);
			mousePacket.writeSmallInt(cipher.parseNumber("113"));
			// The direct route takes a sequence id from the session, writes it with remoteNames[0]
			// and passes it to the datagram packet, so remoteNames must be filled before this path
			// runs.
			if(remoteSession != null) {
				mousePacket.writeSmallInt(1);
				int pid = remoteSession.nextId();
				mousePacket.writeShortValue(pid);
				mousePacket.writeString(remoteNames[0], 0);
				mousePacket.writeSmallInt(0);
				mousePacket.writeSmallInt(action);
				mousePacket.writeSmallInt(button);
				mousePacket.writeIntValue(x);
				mousePacket.writeIntValue(y);
				remoteClient.datagramSender.enqueue(new app.net.Packet(true, remoteSession.getKey(), remoteSession.getHost(), remoteSession.getPort(), mousePacket, pid, false, remoteClient.getCipher(remoteSession.getKey()), false),	false);
			} else if(prevConnection != null) {
				mousePacket.writeSmallInt(action);
				mousePacket.writeSmallInt(button);
				mousePacket.writeIntValue(x);
				mousePacket.writeIntValue(y);
				prevConnection.enqueue(new Packet(mousePacket.data));
			} else {
				mousePacket.writeString(remoteId, 0);
				mousePacket.writeSmallInt(action);
				mousePacket.writeSmallInt(button);
				mousePacket.writeIntValue(x);
				mousePacket.writeIntValue(y);
				connection.enqueue(new Packet(mousePacket.data));
			}
			mousePacket=null;
		}
	}

	/**
	 * Encodes the given value and the password saved by sendLoginRequest, so this must follow that
	 * call, and appends lockFlag.
	 */
	public void sendAuthentication(String value) {
		PacketBuffer authPacket = new PacketBuffer(0);
		authPacket.writeSmallInt(cipher.parseNumber("104"));
		authPacket.writeString(cipher.encodeString(value), 0);
		authPacket.writeString(cipher.encodeString(sessionPassword), 0);
		authPacket.writeSmallInt(0);
		authPacket.writeIntValue(lockFlag);
		connection.enqueue(new Packet(authPacket.data));
	}
	
	public void showToast(String message, int time) {
		Toast toast = Toast.makeText(getApplicationContext(), message, time);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Closes the sessions and, when a session was live, restores the pre-session UI. It saves the
	 * duration to history, stops workers and timers and queues a close packet ahead of other
	 * traffic.
	 */
	public void disconnect() {

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		waitDialog.dismiss();

		// Close failures are ignored so the UI reset below still runs.
		try {
			if (session != null) {
				session.close();
			}
			if (prevSession != null) {
				prevSession.close();
			}
			if (remoteClient.dispatcher.channel != null) {
				remoteClient.dispatcher.channel.close();
			}
		} catch (Exception e) {
		}
		if (stateCode == 10) {
			
			// Screens larger than 440 dp on both sides keep the orientation they have; smaller
			// ones go back to portrait. At density 2 the limit is 880 px, so a 720x1280 screen
			// returns to portrait.
			if (metrics.heightPixels > 440*metrics.density && metrics.widthPixels > 440*metrics.density) {
				;
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			hideKeyboard();
			setConnectButtonsEnabled(true);

			endTime = System.currentTimeMillis();
			Time time = new Time();
			time.setToNow();
			long mSec = time.toMillis(true);
			// The history entry stores the session length in seconds together with the current
			// wall-clock time.
			TimeRange timeRange = new TimeRange(((endTime - startTime) / 1000), mSec);

			cipher.saveHistory(timeRange, getApplicationContext());

			if (remoteClient != null) {
				remoteClient.removeSession(remoteId);
			}

			// Setting stateOpen before the menu clicks below keeps the key handlers from sending
			// anything while the UI is reset.
			stateCode = stateOpen;
			resetFuncKeys();
			lastMode = 0;
			if (menuOpen) {
				findViewById(R.id.menu_selector).performClick();
			}
			showCursorCheck.setChecked(false);
			remoteScreen.scrollTo(0, 0);
			pointerImage.setPadding(0, 0, 0, 0);
			if (funcMenuOpen) {
				hideFuncButton.performClick();
			}
			currentSession = "";
			// With fewer than 10 idle seconds counted, sessionTimer's finish action is run
			// directly before the timer is cancelled.
			if (idleSeconds < 10) {
				sessionTimer.onFinish();
			}
			sessionTimer.cancel();
			otherConnections.removeViews(0, shownLines.size());
			shownLines.clear();
			clockTimer.cancel();
			refreshTimer.cancel();
			// Waits 100 ms before clearing the running flags of the pointer and key threads.
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			pointerThread.running = false;
			keySender.running = false;
			pointerThread = null;
			keySender = null;
			findViewById(R.id.key_edit).setVisibility(View.VISIBLE);

			// tells the server how the session ended
			PacketBuffer closePacket = new PacketBuffer(0);
			closePacket.writeSmallInt(cipher.parseNumber("110"));
			closePacket.writeString(remoteId, 0);
			closePacket.writeSmallInt(session.isLicensed() ? 0 : 1);
			closePacket.writeIntValue(sessionSeconds);
			closePacket.writeSmallInt(pendingRemoteMode);
			// The close packet is built before sessionSeconds and pendingRemoteMode are reset, so
			// it carries this session's values.
			Packet connectionPacket = new Packet(closePacket.data);
			sessionSeconds = 0;
			refreshCount = 0;
			pendingRemoteMode = 0;
			countdownView.setVisibility(View.INVISIBLE);
			blackScreenBar.getLayoutParams().height = 0;
			restartBar.getLayoutParams().height = 0;
			addDescBar.getLayoutParams().height = 0;
			connectModeView.setText(getResourceString(R.string.M158));
			blackScreenTimer.cancel();
			try {
				// enqueueFirst puts the close packet ahead of any packets still waiting. Failures
				// here are ignored.
				connection.enqueueFirst(connectionPacket);
				if (prevSession != null) {
					session.worker.stop();
				}
			} catch (Exception e) {
			}
			remoteScreen.setImageBitmap(null);
			frameImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows the wait dialog and starts a lookup thread that reports back through uiHandler.
	 */
	public void startConnect(int mode) {
		waitDialog = ProgressDialog.show(Ralmedor.this, "", ""+getResourceString(R.string.M373),true);
		connector = new ServerLookupThread (uiHandler, mode, this);
		connector.start();
	}
	
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getStatusText() {
		return this.statusText;
	}
	
	public String getResourceString(int resId) {
		return getString(resId);
	}
	
	/**
	 * Does not repeat the maker when the model already starts with it. Maker "maker" with model
	 * "maker Z5" gives "Maker Z5", and model "Z5" gives "Maker Z5".
	 */
	public String getDeviceModel() {
		String model = "";
		try {
			String manufacturer = Build.MANUFACTURER;
			String thisModel = Build.MODEL;
			if (thisModel.startsWith(manufacturer)) {
				model = capitalize(thisModel);
			} else {
				model = capitalize(manufacturer) + " " + thisModel;
			}
		} catch (Throwable ex) {
			// swallow, return whatever we have in model
		}

		return model;
	}
	
	public String getSdkVersion() {
		String result = "";
		try {
			int sdk = Build.VERSION.SDK_INT;
			result += sdk;
		} catch (Throwable ex) {
			// swallow, return whatever we have in result
		}

		return result;
	}
	
	/**
	 * Reads the version name from the app's own package file. It returns "?" if that lookup fails.
	 */
	public String getAppVersion() {
		String appVersion = "?";
		try {
			PackageManager pkgManager = this.getPackageManager();
			PackageInfo packageInfo = pkgManager
					.getPackageArchiveInfo(this.getApplicationInfo().sourceDir, 0);
			appVersion = packageInfo.versionName;
		} catch (Throwable ex) {
			// swallow, return whatever we have in version Name
		}

		return appVersion;
	}

	/**
	 * Tab 0 exits unless serverCode is 5. Tabs 1 and 2 go back through their buttons, and tab 3
	 * asks for confirmation before ending the session.
	 */
	@Override
	public void onBackPressed() {
		if (tabHost.getCurrentTab() == 0) {
			if(serverCode == 5) {
				tabHost.setCurrentTab(2);
			} else {
				exitApp(); 
			}
		} else if(tabHost.getCurrentTab() == 1) {
			backUserButton.performClick();
		} else if (tabHost.getCurrentTab() == 2) {
			listIdButton.performClick();
		} else if (tabHost.getCurrentTab() == 3) {
			AlertDialog.Builder closeBuilder = new AlertDialog.Builder(this);
			closeBuilder.setMessage(getResourceString(R.string.M35))
					.setCancelable(false)
					.setPositiveButton(getResourceString(R.string.M159), new ResetClickListener(this))
					.setNegativeButton(getResourceString(R.string.M163), new CancelClickListener(this));
			AlertDialog closeAlert = closeBuilder.create();
			closeAlert.show();
		}
	}

	/**
	 * Rereads the display metrics and rebuilds the layout bands, then resets the zoom to 1:1 with
	 * the pointer at the top-left before fitting again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		 remoteScreen.scrollTo(0, 0);
		 computeLayout();
		 
		scaledHeight = screenHeight;  
		scaledWidth = screenWidth; 


		 remoteScreen.getLayoutParams().height = (int)scaledHeight;
		 remoteScreen.getLayoutParams().width = (int)scaledWidth;

		offsetX = 0;
		offsetY = 0;     
		pointerImage.setPadding(offsetX, offsetY, 0, 0);

		updateZoomRatio(); 

		remoteX = (int)((offsetX + remoteScreen.getScrollX())*(1.0/zoomX));
		remoteY = (int)((offsetY + remoteScreen.getScrollY())*(1.0/zoomY));

		remoteScreen.setImageBitmap(remoteBitmap);
        frameImage.setVisibility(View.INVISIBLE);
				
		fitToScreen();

	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// intent used by restartApp to relaunch this activity
		Context context = getBaseContext();
		Intent intent = getIntent();
		restartIntent = PendingIntent.getActivity(context, 0, new Intent(intent), intent.getFlags());
		
		// Window features must be requested before setContentView, which comes later, and every
		// findViewById below needs that layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		startActivityTracking();
		
		metrics = getResources().getDisplayMetrics(); 			
		launchTime = System.currentTimeMillis();
		// Two 256-byte random keys and a 2048-bit RSA key pair are made at start. If key
		// generation fails, privateKey and publicKey stay null.
		randomBytes1 = cipher.randomKey(256);
		randomBytes2 = cipher.randomKey(256);
		
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair key = generator.genKeyPair();
			privateKey = (RSAPrivateKey) key.getPrivate();
			publicKey = (RSAPublicKey) key.getPublic();
		} catch (Exception e) {
		}			
					
		// Durations: connect 10 s, login 30 s, long press 300 ms, countdown 80 s ticking each
		// second, session 10 s and idle 50 s. Each timer must exist before the methods that start
		// or cancel it run.
		connectTimer = new CountdownFinishTimer(this, 10000L, 10000L);
		uiHandler.sendEmptyMessage(1);
		loginTimer = new DismissTimer(this, 30000, 30000); 
		longPressTimer = new TapTimer(this, 300, 300); 
		blackScreenTimer = new TimeoutCountdown(this, 80000, 1000); 
		sessionTimer = new ReplyTimer(this, 10000L, 10000L); 
		idleTimer = new ClearTextTimer(this, 50000, 50000);			
		startConnect(connectMode);
		
		setContentView(R.layout.main);		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// Device ID from the telephony service, kept in deviceId.
		deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
		.getDeviceId();			
		
		countdownView = (TextView) findViewById(R.id.tv_gerisay);
		countdownView.setVisibility(View.INVISIBLE); 
		focusView = (TextView) findViewById(R.id.tv_for_focus);
		
		remoteScreen = (ImageView) findViewById(R.id.uzak_ekran);
		frameImage = (ImageView) findViewById(R.id.cerceve);
		pointerImage = (ImageView) findViewById(R.id.pointer);
		frameImage.setVisibility(View.INVISIBLE);
		rectBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rect);
		
		hintView = (TextView) findViewById(R.id.tv_ipucu);
		connectModeView = (TextView) findViewById(R.id.tv_baglanti_sekli);
		blackScreenView = (TextView) findViewById(R.id.tv_siyah_ekran);
		findViewById(R.id.tv_aciklama_ekle).setOnClickListener(addDescClickListener);
		restartView = (TextView) findViewById(R.id.tv_yeniden_baslat);
		blackScreenBar = (LinearLayout) findViewById(R.id.linear_siyah_ekran);
		addDescBar = (LinearLayout) findViewById(R.id.linear_aciklama_ekle);
		restartBar = (LinearLayout) findViewById(R.id.linear_yeniden_baslat);
		// The layout heights are saved before the bars are collapsed to 0 below, so onSessionStart
		// can restore them.
		linearCadHeight = findViewById(R.id.linear_cad).getLayoutParams().height;
		blackBarHeight = blackScreenBar.getLayoutParams().height;
		addDescHeight = addDescBar.getLayoutParams().height;
		restartHeight = restartBar.getLayoutParams().height;
		findViewById(R.id.tv_cad).setOnClickListener(cadClickListener);
		
		
		idField = (EditText) findViewById(R.id.editText_id);
		passwordField = (EditText) findViewById(R.id.editText_parola);
		
		passwordField.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		TextWatcher searchWatcher = new SearchTextWatcher(this);
		passwordField.addTextChangedListener(searchWatcher);
		TextWatcher codeWatcher = new CodeTextWatcher(this);
		idField.addTextChangedListener(codeWatcher);
		
		firmField = (EditText) findViewById(R.id.et_firma);
		userNameField = (EditText) findViewById(R.id.et_kullanici_adi);
		savedPasswordField = (EditText) findViewById(R.id.et_kayitli_parola);
		connectButton = (Button) findViewById(R.id.button_baglan);
		savedLoginButton = (Button) findViewById(R.id.button_kayitli_giris);
		closeButton = (Button) findViewById(R.id.button_kapat);
		listExitButton = (Button) findViewById(R.id.btn_liste_cikis);
		listIdButton = (Button) findViewById(R.id.btn_liste_id_parola);
		listSearchButton = (Button) findViewById(R.id.btn_liste_kullanici_ara);
		logInButton = (Button) findViewById(R.id.btn_log_in);
		backUserButton = (Button) findViewById(R.id.btn_kullanici_geri);
		
		findViewById(R.id.image_btn_cikis).setOnClickListener(exitClickListener);
        findViewById(R.id.image_btn_keyboard).setOnClickListener(keyboardClickListener);
        findViewById(R.id.menu_selector).setOnClickListener(menuClickListener);
        findViewById(R.id.right_click).setOnClickListener(rightClickListener);
		
        funcKeyboardToggle = (ToggleButton) findViewById(R.id.image_btn_func_keyboard);
        funcKeyboardToggle.setOnClickListener(funcKeyboardClickListener);
		
        menuContent = (LinearLayout) findViewById(R.id.menu_content); 
        menuContent.setVisibility(View.INVISIBLE);
        topMenuFrame = (FrameLayout) findViewById(R.id.ust_menu_frame);
        topMenuFrame.setVisibility(View.INVISIBLE); 

        funcKeyboards = (LinearLayout) findViewById(R.id.layout_fonk_keyboards);
        funcScroll = (HorizontalScrollView) findViewById(R.id.f_scroll);
		otherFuncScroll = (HorizontalScrollView) findViewById(R.id.f_other);
		funcKeyboards.setVisibility(View.INVISIBLE);
		otherFuncScroll.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.f_degistir).setOnClickListener(changeClickListener);
        findViewById(R.id.f_plus).setOnClickListener(plusClickListener);
        hideFuncButton = (Button) findViewById(R.id.f_gizle);
        shiftToggle = (ToggleButton) findViewById(R.id.f_shift);
		altToggle = (ToggleButton) findViewById(R.id.f_alt);
		ctrlToggle = (ToggleButton) findViewById(R.id.f_ctrl);
		startFuncButton = (Button) findViewById(R.id.f_start);
		hideFuncButton.setOnClickListener(hideFuncClickListener);
		shiftToggle.setOnClickListener(shiftClickListener);
		altToggle.setOnClickListener(altClickListener);
		ctrlToggle.setOnClickListener(ctrlClickListener);
		startFuncButton.setOnClickListener(startFuncClickListener);
        
        findViewById(R.id.button_f1).setOnClickListener(f1KeyListener);
        findViewById(R.id.button_f7).setOnClickListener(f7KeyListener);
        findViewById(R.id.button_f2).setOnClickListener(f2KeyListener);
        findViewById(R.id.button_f8).setOnClickListener(f8KeyListener);
        findViewById(R.id.button_f3).setOnClickListener(f3KeyListener);
        findViewById(R.id.button_f9).setOnClickListener(f9KeyListener);
        findViewById(R.id.button_f4).setOnClickListener(f4KeyListener);
        findViewById(R.id.button_f10).setOnClickListener(f10KeyListener);
        findViewById(R.id.button_f5).setOnClickListener(f5KeyListener);
        findViewById(R.id.button_f11).setOnClickListener(f11KeyListener);
        findViewById(R.id.button_f6).setOnClickListener(f6KeyListener);
        findViewById(R.id.button_f12).setOnClickListener(f12KeyListener);
        
        findViewById(R.id.button_home).setOnClickListener(homeKeyListener);
        findViewById(R.id.button_del).setOnClickListener(delKeyListener);
        findViewById(R.id.button_print).setOnClickListener(printKeyListener);
        
        findViewById(R.id.button_pgup).setOnClickListener(pgUpKeyListener);
        findViewById(R.id.button_end).setOnClickListener(endKeyListener);
        findViewById(R.id.button_insert).setOnClickListener(insertKeyListener);   
        findViewById(R.id.button_up).setOnClickListener(upKeyListener);
        findViewById(R.id.button_left).setOnClickListener(leftKeyListener);
        findViewById(R.id.button_pgdn).setOnClickListener(pgDnKeyListener);
        findViewById(R.id.button_down).setOnClickListener(downKeyListener);
        
        findViewById(R.id.button_esc).setOnClickListener(escKeyListener);
        findViewById(R.id.button_right).setOnClickListener(rightKeyListener);
        findViewById(R.id.button_tab).setOnClickListener(tabKeyListener);

        
		findViewById(R.id.babalogo).setOnClickListener(logoClickListener);
		findViewById(R.id.logocu).setOnClickListener(logoClickListener);
		
		rememberCheck = (CheckBox) findViewById(R.id.cb_hatirla);
		lowQualityCheck = (CheckBox) findViewById(R.id.cb_dusuk_kalite);
		highQualityCheck = (CheckBox) findViewById(R.id.cb_yuksek_kalite);
		showCursorCheck = (CheckBox) findViewById(R.id.cb_mouse_imlec_goster);
		
		lowQualityCheck.setOnClickListener(lowQualityListener);
		highQualityCheck.setOnClickListener(highQualityListener);
		showCursorCheck.setOnClickListener(cursorCheckListener);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		progressBar.setVisibility(View.INVISIBLE);
		otherConnections = (LinearLayout) findViewById(R.id.diger_baglilar);
		
		blackScreenView.setOnClickListener(blackScreenClickListener);
		restartView.setOnClickListener(restartClickListener);
		
		blackScreenBar.getLayoutParams().height = 0;
		restartBar.getLayoutParams().height = 0;
		addDescBar.getLayoutParams().height = 0;
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabSpec spec1 = tabHost.newTabSpec("t1");
		spec1.setContent(R.id.tab1);
		spec1.setIndicator("1");
		tabHost.addTab(spec1);

		TabSpec spec2 = tabHost.newTabSpec("t2");
		spec2.setContent(R.id.tab2);
		spec2.setIndicator("2");
		tabHost.addTab(spec2);

		TabSpec spec3 = tabHost.newTabSpec("t3");
		spec3.setContent(R.id.tab3);
		spec3.setIndicator("3");
		tabHost.addTab(spec3);
		
		TabSpec spec4 = tabHost.newTabSpec("t4");
		spec4.setContent(R.id.tab5);
		spec4.setIndicator("4");
		tabHost.addTab(spec4);
		
		tabHost.setVisibility(View.INVISIBLE);
		savedLoginButton.setOnClickListener(savedLoginClickListener);
		connectButton.setOnClickListener(connectClickListener);
		closeButton.setOnClickListener(closeClickListener);
		listExitButton.setOnClickListener(closeClickListener);
		listIdButton.setOnClickListener(listIdClickListener);
		logInButton.setOnClickListener(logInClickListener);
		backUserButton.setOnClickListener(backUserClickListener);
		listSearchButton.setOnClickListener(listSearchClickListener);
		
		tabHost.getTabWidget().setVisibility(View.INVISIBLE);

		firmField.setText("");
		userNameField.setText("");
		savedPasswordField.setText("");

		// Preference keys are stored encoded and decoded before lookup. The user name is restored
		// only when a firm was saved, and the password only when a user name exists and a boolean
		// preference is true.
		String oldFirm = prefs
				.getString(cipher.decodeString("jeBjdjobmmvLbnsjG"), ""); 
		firmField.append(oldFirm);

		String oldUser = "";
		if (!oldFirm.equals("")) {
			oldUser = prefs.getString(
					cipher.decodeString("jeBjdjobmmvLumBbnsjG"), ""); 
			userNameField.append(oldUser);
		}

		if (!oldUser.equals("")
				&& prefs.getBoolean(
						cipher.decodeString("bmpsbQjdjobmmvLumBCD"), false)) {
			String oldPassword = prefs.getString(
					cipher.decodeString("bmpsbQjdjobmmvLumBbnsjG"), ""); 
			savedPasswordField.append(oldPassword);
		}
		
		// Same 440 dp rule as in disconnect: small screens are locked to portrait at start.
		if (metrics.heightPixels > 440*metrics.density && metrics.widthPixels > 440*metrics.density) {
			;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   
		}

		remoteScreen.setOnTouchListener(screenTouchListener);
		
		
		activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		memoryInfo.lowMemory = true;
	}

	/**
	 * Returns true for every key, so default Activity key handling never runs here. Back (4) is
	 * skipped on press and handled on release in onKeyUp, and tab (61) is sent as remote code 9.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(stateCode == 10 && lockState == 0) { 
			if(keyCode != 4) {
				if(keyCode == 61) {
					sendKey(9, (byte)1); // tab
				} else if('ç' != (char) event.getUnicodeChar() && 'Ç' != (char) event.getUnicodeChar()) {
					keyCode = mapKeyDownCode(keyCode);
					if(keyCode !=500) {
						sendKey(keyCode,(byte)1);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Multi-character input events are sent as text through sendTextInput.
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		String chars = event.getCharacters();
		int charLength = chars.length();
		sendTextInput(chars, charLength);
		return true;
	}

	/**
	 * Back works in every state. During an unlocked session, tab is released, and other keys first
	 * try a symbol sequence before falling back to the mapped release, where 500 means nothing is
	 * sent.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == 4) {
			onBackPressed();
		} else if(keyCode == 61 && stateCode == 10 && lockState == 0) {
			sendKey(9, (byte)0); // tab
		} else if(stateCode == 10 && lockState == 0 && !handleCharKey((char) event.getUnicodeChar())) {
			int mappedCode = mapKeyCode(keyCode);
			if(mappedCode != 500) {
				sendKey(mappedCode, (byte)0);
			}
		}
		return true;
	}

	/**
	 * Sends a string by the same three routes as the mouse methods and follows it with a Ctrl+V
	 * key sequence. The short before the text is its length plus 2, so "abc" writes 5.
	 */
	private void sendTextInput(String chars, int length) {
		if(stateCode == 10 && lockState == 0) {
			PacketBuffer sessionPacket = new PacketBuffer(0);
			Session remoteSession;
			if(remoteClient != null) {
				remoteSession = remoteClient.findLiveSession(remoteId, true);
			} else {
				remoteSession = null;
			}
			// The direct route writes a sequence id and remoteNames[0] before the text. The other
			// two routes differ only in their command and in whether remoteId is included.
			if(remoteSession != null) {
				sessionPacket.writeSmallInt(cipher.parseNumber("122"));
				sessionPacket.writeSmallInt(1);
				int pid = remoteSession.nextId();
				sessionPacket.writeShortValue(pid);
				sessionPacket.writeString(remoteNames[0],0);
				sessionPacket.writeSmallInt(0);
				sessionPacket.writeSmallInt(1);
				sessionPacket.writeSmallInt(248);
				sessionPacket.writeShortValue(length+2);
				sessionPacket.writeString(chars,1);
				remoteClient.datagramSender.enqueue(new app.net.Packet(true, remoteSession.getKey(), remoteSession.getHost(), remoteSession.getPort(), sessionPacket, pid, false, remoteClient.getCipher(remoteSession.getKey()), false), false);
			} else if(prevConnection != null) {
				sessionPacket.writeSmallInt(cipher.parseNumber("122"));
				sessionPacket.writeSmallInt(1);
				sessionPacket.writeSmallInt(cipher.parseNumber("248"));
				sessionPacket.writeShortValue(length+2);
				sessionPacket.writeString(chars,1);
				prevConnection.enqueue(new Packet(sessionPacket.data));
			} else {
				sessionPacket.writeSmallInt(cipher.parseNumber("171"));
				sessionPacket.writeString(remoteId, 0);
				sessionPacket.writeSmallInt(1);
				sessionPacket.writeSmallInt(248);
				sessionPacket.writeShortValue(length+2);
				sessionPacket.writeString(chars,1);
				connection.enqueue(new Packet(sessionPacket.data));
			}
			sendCtrlV();
		}
	}

	/**
	 * A true reason shows one message and false another. The same two choices are offered either
	 * way, and the dialog cannot be cancelled.
	 */
	private void showReconnectDialog(boolean reason) {
		waitDialog.dismiss();
		String message = "";
		if (reason) {
			message = ""+getResourceString(R.string.M379);
		} else {
			message = ""+getResourceString(R.string.M371);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getResourceString(R.string.M195),
						new CycleModeClickListener(this))
				.setNegativeButton(getResourceString(R.string.M196), new ExecuteClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	void showMessageDialog(String message) {
		TextView msgText = new TextView(this);
		msgText.setGravity(Gravity.CENTER);
		msgText.setText(message);
		msgText.setTextSize(20);

		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this);
		msgBuilder.setView(msgText)
				.setCancelable(true)
				.setPositiveButton(getResourceString(R.string.M159), new DismissClickListener(this));
		AlertDialog msgAlert = msgBuilder.create();
		msgAlert.show();
	}

	/**
	 * Changes only clickability, so the buttons keep their look while they ignore taps.
	 */
	void setConnectButtonsEnabled(boolean enabled) {
		connectButton.setClickable(enabled);
		savedLoginButton.setClickable(enabled);
	}

	void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	void setLoginButtonsEnabled(boolean enabled) {
		logInButton.setClickable(enabled);
		backUserButton.setClickable(enabled);
	}


	/**
	 * Command 67 with remoteId and the message text.
	 */
	void sendMessageRequest(String message) {
		PacketBuffer remoteControlPacket = new PacketBuffer(0);
		remoteControlPacket.writeSmallInt(67);
		remoteControlPacket.writeString(remoteId, 0);
		remoteControlPacket.writeString(message, 0);
		connection.enqueue(new Packet(remoteControlPacket.data));
	}

	/**
	 * Returns "" for null or empty input and leaves text that already starts in upper case
	 * unchanged. "maker" becomes "Maker".
	 */
	private String capitalize(String s) {
		try {
			if (s == null || s.length() == 0) {
				return "";
			}
			char first = s.charAt(0);
			if (Character.isUpperCase(first)) {

				return s;
			} 
		return Character.toUpperCase(first) + s.substring(1);
		
		} catch (Throwable e) {
			// ignore errors here
		}
		return "";
	}

	/**
	 * Expands a 16-bit 5-6-5 pixel to 0xRRGGBB with the low bits zero and no alpha byte. Red
	 * 0xF800 gives 0xF80000, and white 0xFFFF gives 0xF8FCF8.
	 */
	int convertRgb565(int p) {
		return ((p & 63488) << 8 & 16711680) | ((p & 2016) << 5 & '\uff00') | (p << 3 & 255);
	}

	/**
	 * Holding drawLock while swapping the image keeps this swap from overlapping other holders of
	 * the same public lock.
	 */
	public void refreshImage() {
		synchronized (drawLock) {
			remoteScreen.setImageBitmap(remoteBitmap);
		}
	}

	/**
	 * Builds the server's public key from the modulus and exponent strings of the connect thread,
	 * parsed as decimal numbers. It returns null on any parse or key failure.
	 */
	public RSAPublicKey buildRsaPublicKey() {
		try {
			BigInteger n = new BigInteger(connector.connectThread.getModulus());
			BigInteger e = new BigInteger(connector.connectThread.getExponent());
			KeyFactory factory = null;
			try {
				factory = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e1) {
				// device doesn't support it...
			}
			
			if(factory!=null) {
				return (RSAPublicKey)factory.generatePublic(new RSAPublicKeySpec(n, e));
			}
			
		} catch (Exception ex) {
			return null;
		}
		return null;
	}
	
	
	/**
	 * Shows a resource message with an OK button and dismisses it after 5000 ms.
	 */
	public void showMessageResId(int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setInverseBackgroundForced(true).setCancelable(true)
				.setPositiveButton(R.string.M159, null);
		AlertDialog alert = builder.create();
		alert.show();
		dismissAfterDelay(alert, 5000);
	}
	 
	
    /**
     * During an unlocked session, Enter is sent as remote code 13 on press and release, and the
     * event is consumed before onKeyDown or onKeyUp see it. All other events go to the default
     * dispatch, which calls those handlers.
     */
    @Override																					
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && stateCode == 10 && lockFlag == 0) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				sendKey(13, (byte)1);
			} else if(event.getAction() == KeyEvent.ACTION_UP) {
				sendKey(13, (byte)0);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}

		return true;
	}

	/**
	 * These accessors return constants that cipher.decodeString decodes on every call.
	 */
	public String getEncodedHostName() {
		return cipher.decodeString("1/2ejpseob");
	}

	public String getEncodedPath(int index) {
		return cipher.decodeString("nui/tsfwsft0fujt0npd/yjnfqmb00;quui");
	}

	public String getEncodedPathB(int index) {
		return cipher.decodeString("nui/tsfwsft0npd/tsbqpolfu/xxx00;quui");
	}

	/**
	 * Command 144, 1, remoteId, the same decoded number twice, then pendingText.
	 */
	public void sendStartSession() {
		PacketBuffer sessionPacket = new PacketBuffer(0);
		sessionPacket.writeSmallInt(cipher.parseNumber("144"));
		sessionPacket.writeSmallInt(1);
		sessionPacket.writeString(remoteId, 0);
		sessionPacket.writeIntValue(Integer.parseInt(cipher.decodeString("2259")));
		sessionPacket.writeIntValue(Integer.parseInt(cipher.decodeString("2259")));
		sessionPacket.writeString(pendingText, 0);
		connection.enqueue(new Packet(sessionPacket.data));
	}

	/**
	 * Command 150 followed by remoteId.
	 */
	public void sendPing() {
		PacketBuffer sessionPacket = new PacketBuffer(0);
		sessionPacket.writeSmallInt(cipher.parseNumber("150"));
		sessionPacket.writeString(remoteId, 0);
		connection.enqueue(new Packet(sessionPacket.data));
	}

	public String[] getEncodedPair(int index) {
		return new String[] { cipher.decodeString("npd/yjnfqmb/pgojsfwsft"), cipher.decodeString("21:6") };
	}
	
  
	
	/**
	 * Field initializers run when the activity object is constructed, so these listeners exist
	 * before onCreate attaches them to views.
	 */
	private OnTouchListener screenTouchListener = new BoardTouchListener(this);

	private OnClickListener cadClickListener = new SendMessageListener(
			this);

	private OnClickListener addDescClickListener = new AddNoteDialogListener(
			this);

	private View.OnClickListener savedLoginClickListener = new TabFocusListener(
			this);

	private View.OnClickListener connectClickListener = new LoginClickListener(
			this);

	private View.OnClickListener closeClickListener = new ExitActionListener(
			this);
	
	private View.OnClickListener backUserClickListener = new SelectFirstTabListener(
			this);
	
	private View.OnClickListener listIdClickListener = new ResetSearchListener(
			this);
	
	private View.OnClickListener listSearchClickListener = new AddEntryDialogListener(
			this);
	
	private View.OnClickListener logInClickListener = new RegisterClickListener(
			this);
	
	private View.OnClickListener logoClickListener = new WebsiteOpenListener(
			this);	
	
	private View.OnClickListener lowQualityListener = new CheckFirstOptionListener(
			this);
	
	private View.OnClickListener highQualityListener = new CheckSecondOptionListener(
			this);
	
	private View.OnClickListener cursorCheckListener = new ToggleCheckListener(
			this);
	
	private View.OnClickListener changeClickListener = new PanelSwapListener(
			this);
	
	private View.OnClickListener plusClickListener = new PanelVisibilityListener(
			this);
	
	private View.OnClickListener shiftClickListener = new ToggleClickListener(
			this);
	
	private View.OnClickListener altClickListener = new AltToggleListener(
			this);
	
	private View.OnClickListener ctrlClickListener = new CtrlToggleListener(
			this);
	
	/**
	 * Each function-key button has its own listener instance.
	 */
	private View.OnClickListener f1KeyListener = new PulseCommand112Listener(
			this);
	
	private View.OnClickListener f2KeyListener = new PulseCommand113Listener(
			this);
	private View.OnClickListener f3KeyListener = new PulseCommand114Listener(
			this);
	private View.OnClickListener f4KeyListener = new PulseCommand115Listener(
			this);
	private View.OnClickListener f5KeyListener = new PulseCommand116Listener(
			this);
	private View.OnClickListener f6KeyListener = new PulseCommand117Listener(
			this);
	private View.OnClickListener f7KeyListener = new PulseCommand118Listener(
			this);
	private View.OnClickListener f8KeyListener = new PulseCommand119Listener(
			this);
	private View.OnClickListener f9KeyListener = new PulseCommand120Listener(
			this);
	private View.OnClickListener f10KeyListener = new PulseCommand121Listener(
			this);
	private View.OnClickListener f11KeyListener = new PulseCommand122Listener(
			this);
	private View.OnClickListener f12KeyListener = new PulseCommand123Listener(
			this);
	
	private View.OnClickListener homeKeyListener = new KeyCode36Listener(
			this);
	
	private View.OnClickListener delKeyListener = new KeyCode46Listener(
			this);
	
	private View.OnClickListener printKeyListener = new KeyCode44Listener(
			this);
	
	private View.OnClickListener pgUpKeyListener = new KeyCode33Listener(
			this);
	
	private View.OnClickListener endKeyListener = new KeyCode35Listener(
			this);
	private View.OnClickListener insertKeyListener = new KeyCode45Listener(
			this);
	
	private View.OnClickListener upKeyListener = new ToggleFlagListener(
			this);
	
	private View.OnClickListener leftKeyListener = new KeyCode37Listener(
			this);
	
	private View.OnClickListener pgDnKeyListener = new KeyCode34Listener(
			this);
	
	private View.OnClickListener downKeyListener = new KeyCode40Listener(
			this);
	
	private View.OnClickListener escKeyListener = new KeyCode27Listener(
			this);

	private View.OnClickListener rightKeyListener = new KeyCode39Listener(
			this);
	
	private View.OnClickListener tabKeyListener = new KeyCode9Listener(
			this);
	
	private View.OnClickListener exitClickListener = new BackPressListener(
			this);
	
	private View.OnClickListener hideFuncClickListener = new ProxyClickListener(
			this);
	private View.OnClickListener menuClickListener = new VisibilityToggleListener(
			this);
	
	private View.OnClickListener blackScreenClickListener = new StartStopListener(
			this);
	
	private View.OnClickListener restartClickListener = new RestartTextListener(
			this);
	
	private View.OnClickListener rightClickListener = new ClickSendListener(
			this);
	
	private View.OnClickListener startFuncClickListener = new PulseCommand91Listener(
			this);
	
	private View.OnClickListener keyboardClickListener = new OpenPanelListener(
			this);
	
	private View.OnClickListener funcKeyboardClickListener = new PanelToggleListener(
			this);
	
	AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(
			this);
}
