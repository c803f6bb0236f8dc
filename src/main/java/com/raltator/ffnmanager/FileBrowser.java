/*
 * Drives the file manager screen: navigation between the top-level root view, local folders
 * (root_...), LAN devices and shares (lanDir...) and remote folders (remoteDir...), plus login
 * handling and the action buttons. loadDirectory clears the tables, builds a back or header row
 * for the mode and picks a JSON map of subdirectories. It then either starts DirListLoader, which
 * calls startListing when done, or calls startListing directly; startListing picks the file map
 * and starts FileListLoader. State is shared through static fields read by those loader threads
 * and listeners, and currentMode tells every background loader whether its output is still wanted.
 * onLoginResult resets that state and, on success, wires the buttons and opens the root view.
 */
package com.raltator.ffnmanager;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.ui.AdManager;
import app.ui.AppBase;
import app.ui.ArchiveEntryLoader;
import app.ui.ArchiveLoadTask;
import app.ui.ControllerCallbacks;
import app.ui.FileActionListener2;
import app.ui.DirectoryActions;
import app.ui.DismissClickListener;
import app.ui.ErrorHideTask;
import app.ui.FileActionListener;
import app.ui.FileOperations;
import app.ui.ImageViewer;
import app.ui.LocalClient;
import app.ui.ProgressController;
import app.ui.ProgressHideListener;
import app.ui.QrScannerView;
import app.ui.QrShareScreen;
import app.ui.RemoteFileManager;
import app.ui.RenameThread;
import app.ui.SearchTask;
import app.ui.SettingsStore;
import app.ui.ShareBrowser;
import app.ui.ServerApi;
import app.ui.TextHolder;
import app.ui.TransferClickListener;
import app.ui.ViewSwitchListener;
import app.ui.EditFinishTask;

import documents.DocumentFileRef;
import documents.DocumentUriPair;

import org.json.JSONObject;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class FileBrowser extends AppBase {

	/**
	 * LAN device map. The "lanDir" mode lists it when it is non-empty, and a one-slash path such
	 * as "lanDir_h/x" reads the "Dirs" map of device x.
	 */
	public static JSONObject lanDevices = new JSONObject();
	
	public static ProgressController progressController = new ProgressController();

	public static ShareBrowser lanDiscovery = null;

	public static ServerApi serverApi = new ServerApi();

	public static SettingsStore sessionManager = new SettingsStore();

	public static ImageViewer imageViewer = new ImageViewer();

	public static ArchiveEntryLoader lanBrowser = new ArchiveEntryLoader();
	
	public static FileOperations operationHelper = new FileOperations();
	
	public static DirectoryActions createDirHelper = new DirectoryActions();
	
	/**
	 * Created on demand by loadDirectory or a successful login, and set back to null by
	 * onLoginResult. Loaders read it for sizes, storage paths and the directory tree.
	 */
	public static RemoteFileManager remoteClient = null;

	/**
	 * Created on demand by startListing and loadDirectory, and dropped on login. It holds the file
	 * caches and icon helpers.
	 */
	public static LocalClient localClient = null;
	
	/**
	 * Folder sizes in bytes, keyed by absolute Path. It is filled by DirSizeThread and
	 * DirSizeUiRunnable and replaced on each login, so a folder is measured once per session.
	 */
	public static JSONObject dirSizeCache = new JSONObject();
	
	/**
	 * Directory map from a deep LAN scan, read by loadDirectory after scanPending clears. It is
	 * reset to null at the start of every loadDirectory, so an earlier result is never reused.
	 */
	public static JSONObject lanScanResult = null;
	
	/**
	 * File map left by the ArchiveLoadTask scan, read by startListing after scanPending clears.
	 */
	public static JSONObject lanScanOutput = null;
	
	/**
	 * Mode on screen, such as "root", "root_/a/b", "lanDir_h/share" or "remoteDir_5". Every loader
	 * compares its own mode with this before touching the UI, so assigning a new value silences
	 * all work for the old one.
	 */
	public static String currentMode;

	/**
	 * Tag value of the last long-pressed row, such as "root_/a/b" or "rootFile_/a/b.txt".
	 * btnEditName chooses between remote and local rename from it.
	 */
	public static String selectedPath;

	/**
	 * Directory id or LAN path used by the paging listeners. It is "0" at the remote top level and
	 * null until a branch sets it.
	 */
	public static String currentDir;

	/**
	 * Remote page number. Each bottom reach requests offset pageIndex * 50.
	 */
	public static int pageIndex = 0;

	/**
	 * Wait flag for LAN scans. It is set true before a scan starts, and the caller sleeps in 20 ms
	 * steps until it is false again.
	 */
	public static boolean scanPending = false;

	public static boolean premiumPending = false;

	public static boolean remotePending = false;

	public static boolean lanPending = false;

	/**
	 * Set while a page request is in flight. A timer thread clears it after 500 or 1000 ms, which
	 * limits how often scrolling can request pages.
	 */
	public static boolean scrollLoading = false;
	
	/**
	 * Set when a move starts from the "remoteDir" top level.
	 */
	public static boolean moveFromRemote = false;

	public static boolean copyPending = false;
	
	public static ArrayList<JSONObject> pendingRemoteFiles = new ArrayList<JSONObject>();

	public static boolean selectionMode = false;
	
	public static ArrayList<JSONObject> pendingLanFiles = new ArrayList<JSONObject>();
	
	public static boolean confirmPending = false;
	
	public static int selectedCount = 0;
	
	/**
	 * Re-entry guard for loadDirectory. Opening "root" clears it first, and the finally block
	 * clears it at the end of every call.
	 */
	public static boolean loadingDir = false;

	public static boolean keepSystemUi = false;
	
	/**
	 * Which rename form is open: 1 for a directory, 2 for a file. The long-press handlers in the
	 * loaders set it.
	 */
	public static int editMode = 0;

	/**
	 * Picks the file map for mode and starts a FileListLoader; the scope of "rootFile", "lanFile"
	 * or "remoteFile" becomes each row tag's prefix. "root" uses the cached rootFiles object
	 * itself, "root_<path>" lists that path, and "remoteDir" numbers the cached remoteFiles array
	 * as "0", "1", and so on. A LAN path with two or more slashes waits for a background scan. Any
	 * other mode, such as "remoteDir_5", "lanDir" or a one-slash LAN path, gets no map here and
	 * lists no files.
	 */
	public void startListing(String mode) {

		if ( localClient == null ) {
			localClient = new LocalClient();
		}
		
	    	try {

	    		String scope = "remoteFile";

	    		JSONObject fileSource = null;
	    		
	    		if ( mode == "root" ) {
					// Passing the cache object itself lets FileIconLoader mark these same entries
					// with Icon true.
					fileSource = localClient.cache.getJSONObject("rootFiles");
					
					scope = "rootFile";
	    		} else if ( mode.startsWith("root_") ) {
	    			
				    fileSource = localClient.listFiles(mode.replace("root_", ""));
				    
				    scope = "rootFile";
				    
	    		} else {

	    			if ( mode.contentEquals("remoteDir") ) {
		    			
		    			JSONObject remoteFiles = new JSONObject();
		
		    			// An empty remoteFiles array leaves fileSource null, so no loader starts.
		    			if ( localClient.cache.getJSONArray("remoteFiles").length() > 0 ) { 
				        
		    				for ( int i = 0; i < localClient.cache.getJSONArray("remoteFiles").length(); i++ ) {
		
		    					remoteFiles.put(""+i, localClient.cache.getJSONArray("remoteFiles").getJSONObject(i));
		    				
		    				}
		    				
		    				fileSource = remoteFiles;
		    			}
		    		
		    		} else if ( mode.startsWith("lanDir_") ) {
		    				
		    			scope = "lanFile";
		    				
				    	currentDir = mode.replace("lanDir_", "");
				    		
				    	// select is the segment after the first slash, up to the next one:
				    	// "lanDir_h/share/sub" gives "share".
				    	String select = mode.substring(mode.indexOf("/") + 1);
				    		
				    	if (select.contains("/")) {
				    		select = select.substring(0, select.indexOf("/"));
				    	}
				    		
				    	try {
				    		// deeper LAN paths are scanned in the background
				    		if ( countChar(mode, '/') >= 2 ) {
				    				
				    			// countChar is 2 for "lanDir_h/share/sub". The flag is set before
				    			// the task starts so the wait below cannot miss the moment it is
				    			// cleared.
				    			scanPending = true;

				    			AsyncTask<Void, Void, Void> scanTask = new ArchiveLoadTask(lanBrowser, select, mode);

				    			// On KitKat and later, execute() runs the task on AsyncTask's
				    			// serial executor; older systems use the thread pool executor.
				    			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
				    				scanTask.execute();
				    			} else {
				    				scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    			}

				    			// wait until the scan clears scanPending
				    			try {
				    				// The wait blocks whichever thread called startListing;
				    				// loadDirectory calls it directly when it has no directory
				    				// map. An interrupt ends the wait and clears the flag.
				    				while ( scanPending ) {
				    					Thread.sleep(20);
				    				}
				    			} catch ( Exception e ) {
				    				scanPending = false;
				    			}
				    				
				    			// If the scan left lanScanOutput null, no file rows are built.
				    			fileSource = lanScanOutput;
				    		}
				    	} catch ( Exception e ) {

				    	}

	    			}
	    		}

	    		if ( fileSource != null ) {

	    			// Arguments arrive in the loader's order (browser, files, mode, prefix), so
	    			// scope becomes the prefix of every file row tag.
	    			FileListLoader fLoader = new FileListLoader(this, fileSource, mode, scope);
	    			fLoader.start();

	    		}
	        
	    	} catch ( Exception e ) {
	    		
	        }
		
	}

	/**
	 * Counts occurrences of c in str; countChar("lanDir_h/s/x", '/') is 2. The LAN code uses this
	 * count as the path depth.
	 */
	public static int countChar(String str, char c) {

	    int counter = 0;

	    for( int i = 0; i < str.length(); i++ ) {

	        if( str.charAt(i) == c ) {

	            counter++;
	        }
	    }

	    return counter;
	}

	/**
	 * Resets the session objects, both clients, the size cache and the paging and pending flags,
	 * then handles the result. Login 0 keeps the login form and marks both fields with the error
	 * background when premium is 0. Login 1 switches to the main screen on the UI thread, wires
	 * every action button and opens the root view. Any other login value changes nothing beyond
	 * the reset, and a missing "login" key is swallowed by the catch.
	 */
	public void onLoginResult(JSONObject result, int premium) {
		
		try {
			
			sessionManager = new SettingsStore();
			serverApi = new ServerApi();
			
			// The clients are dropped so that loadDirectory or the code below creates fresh ones
			// for the new session.
			remoteClient = null;
			localClient = null;
			dirSizeCache = new JSONObject();
			
			premiumPending = false;

			remotePending = false;

			lanPending = false;

			scrollLoading = false;

			// With login 0 the result is kept as session data, the field backgrounds depend on
			// premium, and the progress indicator is hidden.
			if (result.getInt("login") == 0) {
				
				serverApi.sessionData = result;
				
				sessionManager.saveSessionData(result);

				TextView userLogin = (TextView) activity.findViewById(R.id.UserLogin);
				TextView userPassword = (TextView) activity.findViewById(R.id.UserPassword);

				if ( premium == 0) {
					if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
						userLogin.setBackground(activity.getResources().getDrawable(R.drawable.edittext_background_error));
						userPassword.setBackground(activity.getResources().getDrawable(R.drawable.edittext_background_error));
					} else {
						userLogin.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.edittext_background_error));
						userPassword.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.edittext_background_error));
					}
					
				} else {
					if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
						userLogin.setBackground(activity.getResources().getDrawable(R.drawable.edittext_background));
						userPassword.setBackground(activity.getResources().getDrawable(R.drawable.edittext_background));
					} else {
						userLogin.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.edittext_background));
						userPassword.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.edittext_background));
					}
				}
				
				MainActivity.setProgressVisible(false);

			} else if (result.getInt("login") == 1) {

				sessionManager.saveSessionData(result);

				// Views may only be changed on the UI thread, so the whole screen switch and all
				// the button wiring run inside this Runnable.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						try {

							activity.findViewById(R.id.UserMain).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.LoginRegLayout)
									.setVisibility(View.INVISIBLE);
							activity.findViewById(R.id.bottom).setVisibility(View.VISIBLE);

							TextView userLogin = (TextView) activity.findViewById(R.id.UserLogin);
							TextView userPassword = (TextView) activity
									.findViewById(R.id.UserPassword);
							TextView registerLogin = (TextView) activity
									.findViewById(R.id.RegistrationUser);
							TextView registerPassword = (TextView) activity
									.findViewById(R.id.RegistrationPassword);

							userLogin.setText("");
							registerLogin.setText("");
							userPassword.setText("");
							registerPassword.setText("");

							TextView userName = (TextView) activity.findViewById(R.id.UserName);
							TextView datePremium = (TextView) activity
									.findViewById(R.id.DatePremium);
							TextView spaceInfo = (TextView) activity.findViewById(R.id.Space);
							
							ImageView qrKey = (ImageView) activity.findViewById(R.id.QrCode);
							ImageView qrScan = (ImageView) activity.findViewById(R.id.QrScanner);
							
							JSONObject sessionData = sessionManager.getSessionData();

							// The client must exist before its storage texts are read below and
							// its dirTree is read by loadDirectory("root").
							if ( remoteClient == null ) {
								remoteClient = new RemoteFileManager();
							}
							
							userName.setText(sessionData.getString("User"));

							datePremium.setText(formatDate(sessionData.getString("DatePremium")));

							int timeColor = 0;
							
							// Non-premium accounts hide both QR controls and show the date in
							// white; premium ones show both and the date in yellow.
							if ( result.getInt("Premium") == 0 ) {
								
								qrKey.setVisibility(View.INVISIBLE);
								qrScan.setVisibility(View.INVISIBLE);
								
								timeColor = activity.getResources().getColor(
										R.color.White);
								
							} else {
								
								qrKey.setVisibility(View.VISIBLE);
								qrScan.setVisibility(View.VISIBLE);

								timeColor = Color.parseColor("#FFFF00");
								
							}
							
							
							datePremium.setTextColor(timeColor);

							// Shows used and total external storage, joined by a slash.
							spaceInfo.setText(remoteClient.externalUsedText + "/"
									+ remoteClient.externalTotalText);

							// Opens the top-level view before the buttons are wired; here
							// loadDirectory runs on the UI thread.
							loadDirectory("root");

							// Copy takes the checked names and resets selectedCount and both stop
							// flags. It then shows the CopyMove panel in place of the bottom menu,
							// with CopyButton bound to FileActionListener for those names. With
							// nothing checked it only reports an error.
							activity.findViewById(R.id.CopyFiles).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											FileBrowser browser = FileBrowser.this;

											try {
												
												String[] selected = browser.getCheckedFileNames();
												
												selectedCount = selected.length;
												
												stopRequested = false;
												
												localClient.cancelled = false;
												
												if ( selected.length > 0 ) {
													
													Button cancelButton = (Button) activity.findViewById(R.id.CancelButton);
													
													RelativeLayout bottomMenu = (RelativeLayout) activity.findViewById(R.id.bottomMenu);
													
													TextView operationType = (TextView) activity.findViewById(R.id.TypeOfProgress);
													
													operationType.setText(R.string.Copying);
													
													TextView percentLabel = (TextView) activity.findViewById(R.id.PercentProgress);
												
													bottomMenu.setVisibility(View.INVISIBLE);
													
													RelativeLayout copyPanel = (RelativeLayout) activity.findViewById(R.id.CopyMove);
													
													copyPanel.setVisibility(View.VISIBLE);
													
													Button confirmCopy = (Button) activity.findViewById(R.id.CopyButton);
													
													confirmCopy.setVisibility(View.VISIBLE);
													
													TextView cancelOperation = (TextView) activity.findViewById(R.id.cancelProgress);
													
													TextView operationTitle = (TextView) activity.findViewById(R.id.OperationTittle);
													
													operationTitle.setText(R.string.CopyOpr);
													
													cancelOperation.setOnClickListener(new ProgressHideListener(browser));
													
													confirmCopy.setOnClickListener(new FileActionListener(browser, confirmCopy, copyPanel, bottomMenu, selected));
													
													cancelButton.setOnClickListener(new ViewSwitchListener(browser ,confirmCopy, copyPanel, bottomMenu));
												
												} else {
													
													errorReporter.reportSelectFilesError();
												
												}
												
											} catch ( Exception e ) {
												
											}
										
										}
									}
								);

							activity.findViewById(R.id.Errors).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {

													errorReporter.activity.runOnUiThread(new ErrorHideTask(errorReporter));
												}
											});
										}
									});

							// Move uses the same panel as copy, with MoveButton bound to
							// TransferClickListener and DismissClickListener on cancel.
							activity.findViewById(R.id.MoveFiles).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											FileBrowser browser = FileBrowser.this;

											try {
												
												String[] selected = browser.getCheckedFileNames();
												
												selectedCount = selected.length;
												
												stopRequested = false;
												
												localClient.cancelled = false;
												
												if ( selected.length > 0 ) {
													
													// Only the exact "remoteDir" top level sets this;
													// nested modes such as "remoteDir_5" do not.
													if ( currentMode.contentEquals("remoteDir") ) {
														
														moveFromRemote = true;
														
													}
													
													Button cancelButton = (Button) activity.findViewById(R.id.CancelButton);
													
													RelativeLayout bottomMenu = (RelativeLayout) activity.findViewById(R.id.bottomMenu);
													
													bottomMenu.setVisibility(View.INVISIBLE);
													
													RelativeLayout copyPanel = (RelativeLayout) activity.findViewById(R.id.CopyMove);
													
													copyPanel.setVisibility(View.VISIBLE);
													
													TextView operationType = (TextView) activity.findViewById(R.id.TypeOfProgress);
													
													operationType.setText(R.string.Moving);
													
													TextView percentLabel = (TextView) activity.findViewById(R.id.PercentProgress);
												
													Button confirmMove = (Button) activity.findViewById(R.id.MoveButton);
													
													confirmMove.setVisibility(View.VISIBLE);
													
													TextView cancelOperation = (TextView) activity.findViewById(R.id.cancelProgress);
													
													TextView operationTitle = (TextView) activity.findViewById(R.id.OperationTittle);
													
													operationTitle.setText(R.string.MoveOpr);
													
													cancelOperation.setOnClickListener(new ProgressHideListener(browser));
													
													confirmMove.setOnClickListener(new TransferClickListener(browser, confirmMove, copyPanel, bottomMenu, selected));
													
													cancelButton.setOnClickListener(new DismissClickListener(browser, confirmMove, copyPanel, bottomMenu));
												
												} else {
													
													errorReporter.reportSelectFilesError();

												}
												
											} catch ( Exception e ) {
												
											}
										
										}
									}
								);

							activity.findViewById(R.id.DeleteFiles).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											FileBrowser browser = FileBrowser.this;

											try {
												
												// Delete opens the same panel with
												// FileActionListener2. The counters and abort flag
												// are not reset here.
												String[] selected = browser.getCheckedFileNames();
												
												if ( selected.length > 0 ) {
													
													Button cancelButton = (Button) activity.findViewById(R.id.CancelButton);
													
													RelativeLayout bottomMenu = (RelativeLayout) activity.findViewById(R.id.bottomMenu);
													
													bottomMenu.setVisibility(View.INVISIBLE);
													
													RelativeLayout copyPanel = (RelativeLayout) activity.findViewById(R.id.CopyMove);
													
													copyPanel.setVisibility(View.VISIBLE);
													
													Button confirmDelete = (Button) activity.findViewById(R.id.DeleteButton);
													
													confirmDelete.setVisibility(View.VISIBLE);

													TextView operationTitle = (TextView) activity.findViewById(R.id.OperationTittle);
													
													operationTitle.setText(R.string.DeleteOpr);

                                                    confirmDelete.setOnClickListener(new FileActionListener2(browser, confirmDelete, copyPanel, bottomMenu, selected));
													
													cancelButton.setOnClickListener(new ViewSwitchListener(browser, confirmDelete, copyPanel, bottomMenu));
												
												} else {
													
													errorReporter.reportSelectFilesError();

												}
												
											} catch ( Exception e ) {
												
											}
										
										}
									}
								);
							
							activity.findViewById(R.id.SearchFiles).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										
										}
									}
								);
							
							activity.findViewById(R.id.QrScanner).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											try {

												new QrScannerView();
												
											} catch ( Exception e ) {
												
											}
										
										}
									}
								);
							
							activity.findViewById(R.id.QrCode).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											try {
												new QrShareScreen().showShareQr();

											} catch ( Exception e ) {
												
											}
										
										}
									}
								);
							
							// AddDir shows the create form with an empty input. btnCreateDir below
							// then submits it through createDirHelper.
							activity.findViewById(R.id.AddDir).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											try {
												
												activity.findViewById(R.id.CreateDir).setVisibility(View.VISIBLE);

												TextView createInput = (TextView) activity.findViewById(R.id.CreateDirInput);

												createInput.setText("");

											} catch ( Exception e ) {
												
											}
										
										}
									}
								);
							
							activity.findViewById(R.id.SearchFiles).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											try {

												activity.findViewById(R.id.SearchForm).setVisibility(View.VISIBLE);

												TextView createInput = (TextView) activity.findViewById(R.id.searchText);

												createInput.setText("");
											
											} catch ( Exception e ) {
												
											}
										
										}
									}
								);

							// The search runs in SearchTask on its own thread, started with this
							// browser.
							activity.findViewById(R.id.btnSearch).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											try {
												
												FileBrowser browser = FileBrowser.this;
												
												SearchTask thSearch = new SearchTask(browser);
												thSearch.start();
										
											} catch ( Exception e ) {
												
											}
										
										}
									}
								);
							
							activity.findViewById(R.id.btnCreateDir).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											try {
												
												createDirHelper.submitNewDir();

											} catch ( Exception e ) {
												
											}
										
										}
									}
								);
							
							// Tapping the QR window hides it together with its three related
							// views.
							activity.findViewById(R.id.qr_window).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											try {

                                                activity.findViewById(R.id.qr_window).setVisibility(View.INVISIBLE);
                                                activity.findViewById(R.id.qr_delete).setVisibility(View.INVISIBLE);
                                                activity.findViewById(R.id.qr_curr_set).setVisibility(View.INVISIBLE);
                                                activity.findViewById(R.id.qr_set).setVisibility(View.INVISIBLE);
											
											} catch ( Exception e ) {

											}
										
										}
									}
								);
							
							activity.findViewById(R.id.closeCreateDir).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											activity.findViewById(R.id.CreateDir).setVisibility(View.INVISIBLE);
										
										}
									}
								);
							
							activity.findViewById(R.id.closeEditName).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											activity.findViewById(R.id.EditFormName).setVisibility(View.INVISIBLE);
											activity.findViewById(R.id.EditDirName).setVisibility(View.INVISIBLE);
											activity.findViewById(R.id.EditFileName).setVisibility(View.INVISIBLE);
										
										}
									}
								);
							
							activity.findViewById(R.id.closeSearchForm).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											activity.findViewById(R.id.SearchForm).setVisibility(View.INVISIBLE);
										
										}
									}
								);
							
							// Rename submit. A tag containing remoteFile or remoteDir goes to
							// RenameThread, except when currentMode contains "-5". Any other tag
							// is a local path renamed here.
							activity.findViewById(R.id.btnEditName).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											
											if ( selectedPath.contains("remoteFile") || selectedPath.contains("remoteDir") ) {
												
												FileBrowser browser = FileBrowser.this;
												
												if ( !currentMode.contains("-5") ) {
												
													RenameThread rename = new RenameThread(browser);
													
													rename.start();
												
												}
												
											} else {
												
												FileBrowser browser = FileBrowser.this;

												// The local path starts at the first slash:
												// "root_/a/Old" gives "/a/Old", and
												// "rootFile_/a/b.txt" gives "/a/b.txt".
												String renameOp = selectedPath.substring(selectedPath.indexOf("/"));

												TextView nameInput = (TextView) activity.findViewById(R.id.EditNameInput);

												try {

													String newname = nameInput.getText().toString().trim();

													if ( newname.length() > 0 ) {
														
														File prev = new File(renameOp);

														// The new name keeps the parent folder, and each
														// character in the bracketed class becomes an
														// underscore, so "a:b" under "/a/" gives "/a/a_b". A
														// blank name does nothing.
														File renamedDir = new File(renameOp.substring(0, renameOp.lastIndexOf("/") + 1) + newname.trim().replaceAll("[|?*<\\\":>+\\\\\\[\\\\\\]/,#@$%&~!;+='\\\\{\\\\}\\\\(\\\\)]", "_"));

														// Nothing happens if the source path no longer
														// exists. Otherwise EditFinishTask is posted after
														// either rename route.
														if (prev.exists() == true) {
															
															// files under the granted storage tree are renamed through the document provider
															if (MainActivity.documentTree != null && localClient.safRootPath != null && prev.getAbsolutePath().contains(localClient.safRootPath)) {

																DocumentFileRef old = localClient.findDocument(
																		MainActivity.documentTree,
																		prev.getAbsolutePath().replace(localClient.safRootPath, ""));

																// The provider takes the new display name alone.
																String renamedDirForDocApi = renamedDir.getName();

																DocumentUriPair old2 = (DocumentUriPair) old;

																// renameDocument returns the document's Uri after
																// the rename, and a non-null result replaces the
																// stored one.
																try {
																	Uri renamed = DocumentsContract.renameDocument(
																			old2.context.getContentResolver(),
																			old2.uri, renamedDirForDocApi);

																	if (renamed != null) {

																		old2.uri = renamed;

																	}

																} catch (Exception e) {

																}

															} else {
															
																prev.renameTo(renamedDir);
															
															}
															
															activity.runOnUiThread(new EditFinishTask(browser));

														}
													
													}
												
												} catch ( Exception e ) {
													
												}
												
											}
										
										}
									}
								);
							
							// Closing the ads form restores its starting state: the Ads text is
							// shown, the key code is hidden, the enabled key button is visible and
							// the countdown is 0. Every pending callback and message on
							// MainActivity.handler is removed, since a null token matches all of
							// them.
							activity.findViewById(R.id.closeAdsForm).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											activity.findViewById(R.id.AdsForm).setVisibility(View.INVISIBLE);

											TextView keyCodeText = (TextView) activity.findViewById(R.id.FreeKeyCodeText);
		
											keyCodeText.setVisibility(View.VISIBLE);
											keyCodeText.setText(R.string.Ads);
											
											activity.findViewById(R.id.FreeKeyCode).setVisibility(View.INVISIBLE);
											
											Button freeKeyCodeDisabled = (Button) activity.findViewById(R.id.btnFreeKeyCodeDisabled);
											
											if ( freeKeyCodeDisabled.getVisibility() == View.VISIBLE ) {
												
												freeKeyCodeDisabled.setVisibility(View.INVISIBLE);
											}
											
											Button freeKeyCode = (Button) activity.findViewById(R.id.btnFreeKeyCode);
											
											if ( freeKeyCode.getVisibility() == View.INVISIBLE ) {
												
												freeKeyCode.setVisibility(View.VISIBLE);
												
											}
											
											AdManager.countdown = 0;
											
											Handler handler = MainActivity.handler;

											if ( handler != null ) {
											
												handler.removeCallbacksAndMessages(null);
											}
										
										}
									}
								);
							
							activity.findViewById(R.id.btnFreeKeyCode).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											AdManager adManager = MainActivity.adManager;

											RewardedAd rewardAd = AdManager.rewardAd;

											// With a stored rewardAd, its show(...) is called with
											// ControllerCallbacks. Without one, a new ad load is
											// requested.
											if ( rewardAd != null ) {

												rewardAd.show(MainActivity.currentActivity, new ControllerCallbacks(adManager));

											} else {

												adManager.loadAd();

											}
										
										}
									}
								);
						} catch (Exception e) {

						}
					}
				});
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Opens a directory mode. It hides the progress form, clears both tables and resets scroll,
	 * paging and currentDir. It then builds a header row that leads back up and picks a map of
	 * subdirectories for the mode. With a map, DirListLoader lists the directories and then calls
	 * startListing for the files; without one, startListing runs at once. scope becomes the
	 * loader's row-tag prefix.
	 */
	public void loadDirectory(String dir) {
		
		String scope = "root";
		
		// Returning to "root" clears the guard first, so the root view can always open. This
		// includes the call from the root_ branch below, made while the guard is still set.
		if ( dir == "root" ) {
		
			loadingDir = false;
		
		}
		
		// Cleared so that a deep LAN scan must produce a new result before loadDirectory uses it.
		lanScanResult = null;
	
		if ( !loadingDir ) {
			
			try {
			
				if ( remoteClient == null ) {

			    		remoteClient = new RemoteFileManager();
				
				}
			
				if ( localClient == null ) {
				
					localClient = new LocalClient();
	            	}

				// lanDiscovery is created only on KitKat and later, the same versions on which
				// DirListLoader adds the LAN row.
				if ( sdkVersion >= Build.VERSION_CODES.KITKAT && lanDiscovery == null ) {

					lanDiscovery = new ShareBrowser();

				}

			    	loadingDir = true;

	      		// Setting currentMode here makes every loader still working on the previous mode
	      		// stop adding rows.
	      		currentMode = dir;
	      	
	      		JSONObject dirLandMrk = null;
	      	
	      		RelativeLayout ProgressForm = (RelativeLayout) activity.findViewById(R.id.ProgressForm);
		        
		        if ( ProgressForm.getVisibility() == View.VISIBLE ) {
		        	
		        	ProgressForm.setVisibility(View.INVISIBLE);
		        	
		        }
		        
		        ((TableLayout) activity.findViewById(R.id.DirsFiles)).removeAllViews();
		        
		        TableLayout tl = (TableLayout) activity.findViewById(R.id.ParrentDir);
			        
			        tl.setVisibility(View.INVISIBLE);
			        tl.removeAllViews();
	        	
				    // Each new directory starts scrolled to the top.
				    CustomScrollView sv = (CustomScrollView) activity.findViewById(R.id.Scroll);
			        sv.scrollTo(0, 0);
				    
	        		currentDir = null;
	        	
	        		pageIndex = 0;
			        
			        // Paging stays off unless one of the remote branches below installs a
			        // listener.
			        sv.setOnBottomReachedListener(null);

			    	TableRow dirRaw = new TableRow(new ContextThemeWrapper(appContext,
							R.style.TableRaw));

					TextView nameLabel = new TextView(
							new ContextThemeWrapper(appContext,
							R.style.FilesDirsParrent), null, 0);

					TextView detailsLabel = new TextView(
							new ContextThemeWrapper(appContext,
							R.style.FilesDirsDetails), null, 0);

					ImageView folderImg = new ImageView(
							new ContextThemeWrapper(appContext,
							R.style.ImageDir), null, 0);

			        	nameLabel.setPaintFlags(nameLabel.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);

				// Top-level view. The header row links to the remote folder with tag "remoteDir"
				// and shows totalCount and the total size from the first remoteDir entry; the
				// subdirectories come from dirTree's root map.
				if ( dir == "root") {

					dirRaw.setTag(new TextHolder("remoteDir"));

					nameLabel.setText(R.string.RemoteDir);

					folderImg.setImageResource(R.drawable.folder);
					folderImg.setTag(new TextHolder("select_remote_dir"));

					dirRaw.setLayoutParams(
							new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {

						dirRaw.setBackgroundDrawable(
							appContext.getResources()
							.getDrawable(R.drawable.table_hover));
					} else {
						dirRaw.setBackground(appContext
							.getResources()
							.getDrawable(R.drawable.table_hover));
					}

					dirRaw.addView(folderImg);
					dirRaw.addView(nameLabel);

					JSONObject rootDir = remoteClient.dirTree
							.getJSONArray("remoteDir").getJSONObject(0);

					// For example, totalCount 40 and totalSize "2 GB" without totalByteSize give
					// "40 / 2 GB".
					String fDetails = rootDir.getString("totalCount") + " / ";

						if ( rootDir.has("totalByteSize") ) {
														
					    		fDetails += remoteClient.formatSize(rootDir.getLong("totalByteSize"));
						} else {
					    		fDetails += rootDir.getString("totalSize");
						}
						
						detailsLabel.setText(fDetails);

						dirRaw.addView(detailsLabel);

						dirRaw.setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {

                                        try {

                                            TextHolder refDir = (TextHolder) v.getTag();

                                            loadDirectory(refDir.value);

                                        } catch (Exception e) {

                                        }

									}
								}
							);

						tl.addView(dirRaw);

						dirLandMrk = remoteClient.dirTree.getJSONObject("root");

				    		tl.setVisibility(View.VISIBLE);
				    		
					    	currentDir = dir;

				    	} else if ( (sdkVersion >= Build.VERSION_CODES.KITKAT) && (dir.startsWith("lanDir")) ) {

				    		// The LAN device list has a back row to "root". The device map is used
				    		// only when it has devices; otherwise startListing("lanDir") runs,
				    		// which lists nothing.
				    		if ( dir == "lanDir" ) {
				    			
				    			currentDir = dir;

				    			dirLandMrk = lanDevices.length() > 0 ? lanDevices : null;

				    			TableRow dirBack = new TableRow(
				    					new ContextThemeWrapper(appContext,
				    					R.style.TableRaw));

				    			TextView nameLabel2 = new TextView(
				    					new ContextThemeWrapper(appContext,
				    					R.style.FilesDirsParrent
				    					), null, 0);

				    			nameLabel2.setPaintFlags(nameLabel2.getPaintFlags() |
				    					Paint.UNDERLINE_TEXT_FLAG);

				    			dirBack.setTag(new TextHolder("root"));

				    			nameLabel2.setText("../ Lan Network");

				    			dirBack.setLayoutParams(new TableLayout.LayoutParams(
				    					TableRow.LayoutParams.MATCH_PARENT,
				    					TableRow.LayoutParams.MATCH_PARENT));

				    			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				    				dirBack.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.table_hover));
				    			} else {
				    				dirBack.setBackground(appContext.getResources().getDrawable(R.drawable.table_hover));
				    			}

				    			dirBack.addView(nameLabel2);

				    			dirBack.setOnClickListener(
				    					new View.OnClickListener() {
				    						public void onClick(View v) {

				    							try {

				    								TextHolder refDir = (TextHolder) v.getTag();

				    								loadDirectory(refDir.value);

				    							} catch ( Exception e ) {

				    							}
				    						}
				    					}
				    			);

				    			tl.addView(dirBack);

				    			tl.setVisibility(View.VISIBLE);
				    			
				    		} else if ( dir.startsWith("lanDir_") ) {
				    		
				    		currentDir = dir.replace("lanDir_", "");

				    		String select = dir.substring(dir.indexOf("/") + 1);
				    		if (select.contains("/")) {
				    			select = select.substring(0, select.indexOf("/"));
				    		}
				    		
				    		try {
				    			// With one slash, as in "lanDir_h/share", the share's Dirs come
				    			// from lanDevices. Deeper paths ask lanBrowser for a scan, wait
				    			// for scanPending to clear, then take lanScanResult, which stays
				    			// null if the scan set nothing.
				    			if (countChar(dir, '/') == 1) {
				    				dirLandMrk = lanDevices.getJSONObject(select).getJSONObject("Dirs");
				    			} else {

										scanPending = true;
					    				lanBrowser.loadDirectorySizes(select, dir);

				    				// wait until the scan clears scanPending
				    				try {
				    					while ( scanPending ) {
				    						Thread.sleep(20);
				    					}
				    				} catch ( Exception e ) {
				    					scanPending = false;
				    				}
				    				
				    				dirLandMrk = lanScanResult;
	                                
	                            }
	                        
	                        } catch ( Exception e ) {

            	            }

        		        TableRow dirBack = new TableRow(
        				new ContextThemeWrapper(appContext,
        				R.style.TableRaw));
		        		
				TextView nameLabel2 = new TextView(
					new ContextThemeWrapper(appContext, 
					R.style.FilesDirsParrent
					), null, 0);
		        		
		        		nameLabel2.setPaintFlags(nameLabel2.getPaintFlags() | 
		        			Paint.UNDERLINE_TEXT_FLAG);
		        		
		        		// The back row climbs one level. One slash leads to the device list
		        		// "lanDir"; more slashes drop the last segment, so "lanDir_h/share/sub"
		        		// gets tag "lanDir_h/share" and label "../ sub".
		        		if ( countChar(dir, '/') == 1 ) {
		        			
					dirBack.setTag(new TextHolder("lanDir"));

		        		} else {
		        			
					dirBack.setTag(new TextHolder(dir.substring(0, dir.lastIndexOf("/"))));
		        			
		        		}
		        		
		        		nameLabel2.setText("../ " + dir.substring(dir.lastIndexOf("/") + 1));
                        
                        	dirBack.setLayoutParams(new TableLayout.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.MATCH_PARENT));
		        		
		        		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				    			
				    			dirBack.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.table_hover));
				    	   } else {
			        			dirBack.setBackground(appContext.getResources().getDrawable(R.drawable.table_hover));
				    	   }
				    	   
				    		dirBack.addView(nameLabel2);
		        			   
		        		dirBack.setOnClickListener(
							new View.OnClickListener() {
					    		public void onClick(View v) {
								
									try {
										
										TextHolder refDir = (TextHolder) v.getTag();

										loadDirectory(refDir.value);
										
									} catch ( Exception e ) {

									}
                                }
				    		}
					);

				    		tl.addView(dirBack);

				    		tl.setVisibility(View.VISIBLE);
                                
		        		} else {
		        			
		        			dirLandMrk = null;
		        		}
		        		
				    	// Every LAN mode uses scope "lanDir", so its directory rows get tags
				    	// "lanDir_" + Path.
				    	scope = "lanDir";
				   
				} else if ( dir.contentEquals("remoteDir") ) {
					
					// Remote top level: currentDir is "0" and the back row leads to "root". The
					// subdirectories are the remoteDir entries whose RefDirID is 0, renumbered
					// "0", "1" and so on in array order.
					currentDir = "0";

                    TableRow dirBack = new TableRow(
                            new ContextThemeWrapper(appContext,
                            R.style.TableRaw));

                    TextView nameLabel2 = new TextView(
                            new ContextThemeWrapper(appContext,
                            R.style.FilesDirsParrent
                            ), null, 0);

                    nameLabel2.setPaintFlags(nameLabel2.getPaintFlags() |
                            Paint.UNDERLINE_TEXT_FLAG);

					dirBack.setTag(new TextHolder("root"));

                    nameLabel2.setText("../ " +
							appContext.getResources()
								.getString(R.string.RemoteDir)
                        );

                    dirBack.setLayoutParams(new TableLayout.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.MATCH_PARENT));

                    if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {

                        dirBack.setBackgroundDrawable(appContext
                                .getResources()
                                .getDrawable(R.drawable.table_hover));
                    } else {
                        dirBack.setBackground(appContext.getResources()
                                .getDrawable(R.drawable.table_hover));
                    }

                    dirBack.addView(nameLabel2);

                    dirBack.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {

                                    try {

                                        TextHolder refDir = (TextHolder) v.getTag();

                                        loadDirectory(refDir.value);

                                    } catch (Exception e) {

                                    }

								}
							}
						);
                        
						dirLandMrk = new JSONObject();
		        		
		        		// If the first entry lacks IDDir, no directory map is built, and
		        		// startListing("remoteDir") lists the cached remote files instead.
		        		if ( remoteClient.dirTree.getJSONArray("remoteDir").length() > 0 &&
							remoteClient.dirTree.getJSONArray("remoteDir").getJSONObject(0) != null &&
							remoteClient.dirTree.getJSONArray("remoteDir").getJSONObject(0).has("IDDir") ) {
		        			
							int dirCounter = 0;
                           
						for ( int i = 0; i < remoteClient.dirTree.getJSONArray("remoteDir").length(); i++ ) {

							if ( remoteClient.dirTree.getJSONArray("remoteDir").getJSONObject(i).getInt("RefDirID") == 0 ) {
								
								dirLandMrk.put("" + dirCounter, remoteClient.dirTree.getJSONArray("remoteDir").getJSONObject(i));
								dirCounter++;
							}

						}

					} else {

						dirLandMrk = null;

					}

				    	tl.addView(dirBack);

				    	tl.setVisibility(View.VISIBLE);
				    		
					// When the bottom is reached and no page is in flight, the next page is
					// fetched at offset pageIndex * 50 (third reach: pageIndex 3, offset 150). A
					// timer thread allows the next request after 1000 ms.
					sv.setOnBottomReachedListener(new CustomScrollView.OnBottomReachedListener() {  
				    		@Override
				    		public void onBottomReached() {
				    			
				    			if ( !scrollLoading ) {
				    				
					    			pageIndex++;
					    			
					    			scrollLoading = true;
					    			
					    			remoteClient.loadDirPageAsync(currentDir, pageIndex * 50);
					    			
					    			new Thread() {
								@Override
								public void run() {
								
									try {
										
										Thread.sleep(1000);
										
                                        					scrollLoading = false;
											      										
									} catch ( Exception a ) {
										
									}										                                    
															
								}
	    						}.start();

					    		}
					    		
					    	}

					});
				    		
				    	scope = "remoteDir";					

				} else if ( dir.startsWith("remoteDir_") ) {

					// The part after "remoteDir_" is split on underscores. "remoteDir_5" gives one
					// id; "remoteDir_5_9", the form DirListLoader builds for a subfolder of 5,
					// gives parent 5 and child 9.
					String[] dFilter = dir.replace("remoteDir_", "").split("_");

					if ( dFilter.length == 1 ) {
					
						// With one id, the back row leads to the remote top level and is labelled
						// with this folder's DirName. The folder's first page is requested at
						// offset 0.
						JSONObject dirParrent = remoteClient.findRemoteDir(dFilter[0]);

		        		TableRow dirBack = new TableRow(
								new ContextThemeWrapper(appContext,
								R.style.TableRaw));

					TextView nameLabel2 = new TextView(
							new ContextThemeWrapper(appContext,
							R.style.FilesDirsParrent
							), null, 0);

		        		nameLabel2.setPaintFlags(nameLabel2.getPaintFlags() |
				    			Paint.UNDERLINE_TEXT_FLAG);

				    	dirBack.setTag(new TextHolder("remoteDir"));

		        		nameLabel2.setText("../ "+dirParrent.getString("DirName"));
		        		
		        		remoteClient.findDirByRef(dFilter[0]);
		        		
		        		dirBack.setLayoutParams(
							new TableLayout.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.MATCH_PARENT));

		        		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {

		        			dirBack.setBackgroundDrawable(
		        				appContext.getResources()
								.getDrawable(R.drawable.table_hover));
		        		} else {
		        			dirBack.setBackground(appContext
		        			.getResources()
		        			.getDrawable(R.drawable.table_hover));
		        		}

		        		dirBack.addView(nameLabel2);
		        		
		        		dirBack.setOnClickListener(
							new View.OnClickListener() {
					    			public void onClick(View v) {

										try {
											TextHolder refDir = (TextHolder) v.getTag();

											loadDirectory(refDir.value);
										
										} catch ( Exception e ) {

										}
									}
								}
							);

		        		tl.addView(dirBack);

		        		tl.setVisibility(View.VISIBLE);
				    	
				    	scope = "remoteDir_" + dFilter[0];
				    		
				    	remoteClient.loadDirPageAsync(dFilter[0], 0);
				    		
				    	currentDir = dFilter[0];

					// Same paging as the top level, but with a 500 ms throttle.
					sv.setOnBottomReachedListener(new CustomScrollView.OnBottomReachedListener() {  
					    		@Override
					    		public void onBottomReached() {
					    			
					    			if ( !scrollLoading ) {
					    				
						    			pageIndex++;
						    			
						    			scrollLoading = true;
						    			
						    			remoteClient.loadDirPageAsync(currentDir, pageIndex * 50);
						    			
										new Thread() {
									@Override
									public void run() {
										
										try {
											
											Thread.sleep(500);
											
											scrollLoading = false;
												
										} catch ( Exception a ) {

										}
									
									}
								}.start();
						    		}
						    		
						    	}
						});

					// With no map, startListing finds no file source for this mode.
					dirLandMrk = null;
					    		
					} else {
						
						// With two ids, the child's record labels the back row, which leads to
						// "remoteDir_" + parent. "remoteDir_5_9" shows "../" plus the DirName of 9
						// and goes back to "remoteDir_5"; the child's first page is requested and
						// paging follows it.
						dirLandMrk = remoteClient.findRemoteDir(dFilter[1]);

		        		TableRow dirBack = new TableRow(
								new ContextThemeWrapper(appContext,
								R.style.TableRaw
								));

					TextView nameLabel2 = new TextView(
							new ContextThemeWrapper(appContext,
							R.style.FilesDirsParrent
							), null, 0);

		        		nameLabel2.setPaintFlags(nameLabel2.getPaintFlags() |
				    			Paint.UNDERLINE_TEXT_FLAG);

		        		dirBack.setTag(new TextHolder("remoteDir_" + dFilter[0]));

		        		if ( dirLandMrk != null ) {
						nameLabel2.setText("../ " + dirLandMrk.getString("DirName"));
		        		} else {
						nameLabel2.setText("../ ");
		        		}

					// The record only names the back row; the folder's listing comes from
					// loadDirPageAsync, as with one id.
					dirLandMrk = null;
		        		
		        		dirBack.setLayoutParams(new TableLayout.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.MATCH_PARENT));

		        		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {

		        			dirBack.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.table_hover));
		        		} else {
		        			dirBack.setBackground(appContext.getResources().getDrawable(R.drawable.table_hover));
		        		}

		        		dirBack.addView(nameLabel2);
		        		
		        		dirBack.setOnClickListener(new View.OnClickListener() {
		        			public void onClick(View v) {
		        				
	                                    try {
	
										TextHolder refDir = (TextHolder) v.getTag();
										loadDirectory(refDir.value);
										
	                                    } catch ( Exception e ) {
										
	                                    }
									
								}
	
						});
					
					
					tl.addView(dirBack);
					
					tl.setVisibility(View.VISIBLE);
						
					scope = "remoteDir_" + dFilter[1];
			    		
					remoteClient.loadDirPageAsync(dFilter[1], 0);
				    		
					currentDir = dFilter[1];
						
	    			    		
					sv.setOnBottomReachedListener(new CustomScrollView.OnBottomReachedListener() {  
					    @Override
					    public void onBottomReached() {
					    			
					    			if ( !scrollLoading ) {
					    				
					    			pageIndex ++;
					    			
					    			scrollLoading = true;
					    			
					    			remoteClient.loadDirPageAsync(currentDir, pageIndex * 50);
					    			
						    			new Thread() {
								@Override
								public void run() {
									
									try {
										
										Thread.sleep(500);
										
										scrollLoading = false;
											
									} catch ( Exception a ) {

									}
								
								}
							}.start();
						    		}
						    		
						    	}
						});
					}
				
				} else {
					
					// Local folder: "root_/a/b" gives the path "/a/b". The internal storage root
					// itself is replaced by an empty two-element array, which sends control to
					// loadDirectory("root") below.
					String[] dFilter = { dir.replace("root_", "") };

					// the internal root itself is shown from the top level
					if ( dFilter[0].contentEquals(remoteClient.externalStorageRoot) ) {
						dFilter = new String[2];
					}

					if ( dFilter.length == 1 ) {

						dirLandMrk = remoteClient.listDirs(dFilter[0]);

						// The parent path is rebuilt from the segments. "/a/b/c" splits into "",
						// "a", "b", "c", and the first three join as "/a/b", so the back tag is
						// "root_/a/b". The SD card root goes back to "root" instead.
						String[] pathParts = dFilter[0].split("/");

						String parentPath = "";

						for ( int i = 0; i < pathParts.length - 1; i++ ) {
							parentPath = parentPath + (i != 0 ? "/" : "") + pathParts[i];
						}

						String sdCardPath = remoteClient.sdCardPath;

						TextHolder parentTag = sdCardPath != null && dFilter[0].contentEquals(sdCardPath)
								? new TextHolder("root")
								: new TextHolder("root_" + parentPath);

						// The shown path swaps the storage roots for short names, so a folder
						// under externalStorageRoot reads "../root/..." and one under sdCardPath
						// reads "../SDCard/...".
						String shownPath = dFilter[0];

						if ( shownPath.contains(remoteClient.externalStorageRoot) ) {
							shownPath = shownPath.replace(remoteClient.externalStorageRoot, "/root");
						}

						String sdCardPath2 = remoteClient.sdCardPath;

						nameLabel.setText(".." + (sdCardPath2 != null && shownPath.contains(sdCardPath2)
								? shownPath.replace(remoteClient.sdCardPath, "/SDCard") : shownPath));

						dirRaw.setTag(parentTag);

						dirRaw.setLayoutParams(new TableLayout.LayoutParams(
								TableRow.LayoutParams.MATCH_PARENT,
								TableRow.LayoutParams.MATCH_PARENT));

						if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
							dirRaw.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.table_hover));
						} else {
							dirRaw.setBackground(appContext.getResources().getDrawable(R.drawable.table_hover));
						}

						dirRaw.addView(nameLabel);

						dirRaw.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								try {

									TextHolder refDir = (TextHolder) v.getTag();
									loadDirectory(refDir.value);

								} catch ( Exception e ) {

								}
							}
						});

						tl.addView(dirRaw);

						tl.setVisibility(View.VISIBLE);

						currentDir = dir.replace("root_", "");

					} else {

						// The early return skips the loader start below; the finally block still
						// clears loadingDir.
						loadDirectory("root");
						return;

					}

				}
		        		
		 	    activity.findViewById(R.id.DirsFiles).setVisibility(View.VISIBLE);

			        // Arguments land as (browser, dirs, prefix, mode), so scope is the tag prefix
			        // and dir is the mode. The loader calls startListing itself once its rows are
			        // queued.
			        if ( dirLandMrk != null ) {
			        	
			        	DirListLoader dLoader = new DirListLoader(this, dirLandMrk, scope, dir);
			        		dLoader.start();
			    		
			    	} else {
			    			
			    		startListing(dir);
			    			
			    	}
			        
			        loadingDir = false;
			        
			        if ( ProgressForm.getVisibility() == View.VISIBLE ) {
			        	
			        	ProgressForm.setVisibility(View.INVISIBLE);
			        	
			        }
	        
			} catch ( Exception e ) {
				
				loadingDir = false;
				
			} finally {
				
				loadingDir = false;
				
			}
			
		}
		
	}

}
