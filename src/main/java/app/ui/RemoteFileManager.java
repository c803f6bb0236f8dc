/*
 * Collects local storage information and talks to a remote directory service over HTTPS POST. The
 * constructor finds an SD card mount in /proc/mounts, formats total and used sizes, and fills
 * dirTree with the remote directory list from the stored session data plus a listing of the
 * external storage root, which is cached back into that session data the first time. Local helpers
 * list folders, measure sizes with du or by rounding file lengths up to blocks, and format byte
 * counts. Each remote method reads the "sess" token, posts form-encoded parameters to a path under
 * the domain_url string resource and parses the JSON reply; failures mostly end as null, false or
 * an empty result.
 */
package app.ui;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.raltator.ffnmanager.FileBrowser;
import com.raltator.ffnmanager.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ResponseCallback;

public class RemoteFileManager   extends AppBase {
    public final String sdCardPath;
    /**
     * Empty strings until the constructor fills them.
     */
    public  String totalSizeText,externalTotalText,externalUsedText;
    /**
     * findRemoteDir and findDirByRef search the "remoteDir" array kept here.
     */
    public JSONObject dirTree = new JSONObject();// "remoteDir" and "root" listings
    /**
     * listDirs inserts the SD card entry only when it lists exactly this path.
     */
    public final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    public SettingsStore settingsStore;
    /**
     * Its "rootDir" entry holds the cached root listing as a JSON string.
     */
    public JSONObject cachedData;

    public RemoteFileManager() {
     // Runs before appContext is set; formatSize needs appContext, so it is called only after the
     // assignment below.
     sdCardPath = detectSdCardPathRuntime();
     totalSizeText=""; externalTotalText=""; externalUsedText="";

     // activity and appContext are inherited from AppBase; activity must already be set when this
     // object is built.
     appContext = activity.getApplicationContext();
     settingsStore = new SettingsStore();

        // An exception stops the rest of the setup; for example a missing "Dirs" entry leaves
        // dirTree without both "remoteDir" and "root".
        try {
            if(sdCardPath!=null) {
                totalSizeText=formatSize(new File(sdCardPath).getTotalSpace());
                formatSize(new File(sdCardPath).getTotalSpace() - new File(sdCardPath).getUsableSpace());
            }

            if(externalStorageRoot!=null){
                externalTotalText=formatSize(new File(externalStorageRoot).getTotalSpace());
                externalUsedText=formatSize(new File(externalStorageRoot).getTotalSpace() - new File(externalStorageRoot).getUsableSpace());
            }

            cachedData = settingsStore.getSessionData();
            JSONArray remoteDirArray = new JSONArray(cachedData.getString("Dirs"));
            dirTree.put("remoteDir", remoteDirArray);

            // The root listing is computed once and afterwards read from the session cache, so the
            // constructor does not see later changes under the storage root.
            if(!cachedData.has("rootDir")) {
                JSONObject current = listDirs(externalStorageRoot);
                dirTree.put("root", current);
                cachedData.put("rootDir", current.toString());
                settingsStore.saveSessionData(cachedData);
            } else {
                JSONObject cacheroot = new JSONObject(cachedData.getString("rootDir"));
                dirTree.put("root", cacheroot);
            }
        } catch(Exception e){

        }
    }

    /**
     * Returns the first matching mount point, or null. Each /proc/mounts line is "device
     * mountpoint type options ...", so field 1 is the mount point. Example: "/dev/fuse
     * /storage/sdcard1 fuse rw 0 0" contains "sdcard", is not a system path, and its mount point
     * contains "storage" and "1", so /storage/sdcard1 is kept.
     */
    private String detectSdCardPathRuntime() {
        Runtime runtime = Runtime.getRuntime();
        java.util.ArrayList<String> dirs = new java.util.ArrayList<String>();
        try {
            Process process2 = runtime.exec("cat /proc/mounts");
            BufferedInputStream buffer= new BufferedInputStream(process2.getInputStream());
            BufferedReader tmpStorageReader = new BufferedReader(new InputStreamReader(buffer));

            while (true){
                String line = tmpStorageReader.readLine();
                if(line==null){
                    break;
                }
                else{
                    // The first test is case-insensitive on the whole line; then the mount point
                    // must not contain a system, data, cache or persist path.
                    if(line.toLowerCase().contains("sdcard") || line.toLowerCase().contains("ext")){
                        String ans[]=line.split(" ");
                        if(ans.length>= 3){
                            if(!ans[1].contains("/system") && !ans[1].contains("/data") && !ans[1].contains("/cache") && !ans[1].contains("/persist")){
                                String res=ans[1].trim();
                                // Case-sensitive, and needs "storage" together with "ext" or the
                                // digit 1.
                                if((res.contains("ext") || res.contains("1")) && res.contains("storage")){
                                    dirs.add(res);
                                }
                             }
                        }
                    }
                }
            }

            // Waited for once the whole output is read, so cat never blocks on a full pipe. An exit
            // code of 1 gives up on the SD card.
            int exitProcess=process2.waitFor();
            if(exitProcess==1){
                return null;
            }

            tmpStorageReader.close();
            buffer.close();

        } catch (Exception e) {
            return null;
        }

        // When several mounts match, the first in /proc/mounts order wins.
        if(dirs.size()>0) {
            return dirs.get(0);
        }
         else return  null;
    }

    /**
     * Posts sess, CurrDir and newDir to app/addDir. Returns the JSON object parsed from a 200
     * reply, or null when the token is empty, the status is not 200, the body is empty or exactly
     * "1", or any step throws.
     */
    public JSONObject addDir(String parentDirID, String newDirName)
    {
        String sess;
        BufferedReader reader = null;
        HttpsURLConnection conn = null;
        InputStream inputStream = null;
        JSONObject obj = null;
        URL url;

        if(parentDirID.trim()!=null && newDirName.trim()!=null)
        {
        try
        {
            sess=settingsStore.getSessionData().getString("sess");
            StringBuilder result = new StringBuilder();
            if(sess.length()!=0)
            {
                HashMap<String,String> params = new HashMap<String,String>();

                params.put("sess", sess);
                params.put("CurrDir",parentDirID);
                params.put("newDir",newDirName);

                url = new URL(activity.getResources().getString(R.string.domain_url)+"app/addDir");
                String paramsToSend = getPostDataString(params);
                conn = (HttpsURLConnection) url.openConnection();

                conn.setReadTimeout(15000 );
                conn.setConnectTimeout( 15000 );
                conn.setUseCaches (false);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The character count equals the byte count here because URLEncoder output is
                // ASCII.
                conn.setRequestProperty("Content-Length", String.valueOf(paramsToSend.length()));

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(paramsToSend);
                writer.flush();
                writer.close();

                if (conn.getResponseCode() == 200){
                    inputStream = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    if(result.length()>0) {
                        // A bare "1" reply yields no object.
                        if(!result.toString().contentEquals("1")) {
                            obj = new JSONObject(result.toString());
                        }
                    }
                }
            }
        }
        catch(Exception e){
            return obj;
        }

        // Reached only when the try finished; with no request made the first close throws
        // NullPointerException, which is caught and skips the remaining calls.
        try {
            reader.close();
            inputStream.close();
            conn.disconnect();
        }
        catch(Exception e){
        }
        }

        return obj;
    }

    /**
     * Describes one directory in the shape of a listDirs entry without IDDir and lastModified,
     * with sizes reported as 0; the SD card path is named "SDCard". Returns null for a
     * non-directory, and if listFiles returns null the caught exception leaves the object without
     * "Count".
     */
    public JSONObject getDirInfo(String dirName)
    {
     File dir = new File(dirName);
     JSONObject dirObj = new JSONObject();

        try {
            if (dir.isDirectory()) {
                dirObj.put("DirName", !dirName.contentEquals(sdCardPath) ? dir.getName() : "SDCard");
                dirObj.put("Path", dir.getAbsolutePath());
                dirObj.put("Sum_Size",0L);
                dirObj.put("Size", formatSize(0L));
                dirObj.put("Count", dir.listFiles().length);
            }
            else return null;
        }
         catch(Exception e){

        }

     return dirObj;
    }

    /**
     * Runs du -sc and treats the first number of its first line as kilobytes, multiplied by 1024:
     * "2048\t/sdcard/Music" gives 2097152. A result of zero or less is recomputed with
     * calcSizeByBlocks when the directory can be listed, else 0. Only IOException falls back; a
     * null line or a non-numeric field throws out of this method.
     */
    public long calcDirSize(File local_dir)
    {
     long result = 0;
     Runtime run_time = Runtime.getRuntime();
     Process process;
     File rootRuntimeFile = Environment.getRootDirectory();

        try {
            // The path is one argument, spaces and all.
            process = run_time.exec(new String[]{"/system/bin/du", "-sc", local_dir.getAbsolutePath()},new String[0],rootRuntimeFile);
            BufferedReader du_Reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = du_Reader.readLine();

            result = (Long.parseLong(line.split("\\s+")[0]))*1024;

            if(result<=0) {
             File[] files = local_dir.listFiles();

                if (files!=null) {
                    result = calcSizeByBlocks(local_dir);
                }
                else result =0;

                return result;
            }
        } catch (IOException e) {
            result =calcSizeByBlocks(local_dir);
        }

        return result;
    }
    /**
     * Uses the block size of the file system holding the directory; the long getter exists from
     * API 18.
     */
    public final long calcSizeByBlocks(File local_dir) {
     StatFs fsStats = new StatFs(local_dir.getAbsolutePath());

        return  sumBlockSize(local_dir, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2? fsStats.getBlockSizeLong() : fsStats.getBlockSize()));
    }

 /**
  * Sums every file below file, recursively, as whole blocks plus one: with 4096-byte blocks, both
  * 5000 and 4096 bytes count 8192, and an empty file counts 4096. Directories add nothing
  * themselves, and an unlistable directory adds 0.
  */
 public final long sumBlockSize(File file, long blockSize)
 {
    long result = 0;

    File[] entries = file.listFiles();
    if (entries != null) {

        for (File entry : entries) {
            if (entry.isDirectory()) {
                result += sumBlockSize(entry, blockSize);
            } else {
                long block = (entry.length() / blockSize) + 1;
                result += (blockSize * block);
            }
        }
    }

    return result;
 }

    /**
     * Lists only subdirectories of path, sorted with FileNameComparator, in an object keyed "0",
     * "1", ... whose IDDir equals the key. path must be a listable directory, or listFiles returns
     * null and the length check throws. An exception inside the try returns the entries built so
     * far.
     */
    public JSONObject listDirs(String path)
    {
     File folder = new File(path);
     JSONObject dirsSortedByName = new JSONObject();
     JSONObject dirObj = new JSONObject();
     int i=0,j=0;
     File[] listOfFiles = folder.listFiles();

        if(listOfFiles.length>0) {
            try {
                Arrays.sort(listOfFiles, new FileNameComparator());

                for (i = 0; i < listOfFiles.length; i++) {
                    if (listOfFiles[i].isDirectory()) {
                     File fi = listOfFiles[i];

                        dirObj.put("IDDir", j);
                        dirObj.put("DirName", fi.getName());
                        dirObj.put("Path", fi.getAbsolutePath());
                        dirObj.put("Sum_Size", 0L);
                        dirObj.put("Size", formatSize(0L));
                        dirObj.put("lastModified", fi.lastModified());
                        // An unreadable subfolder counts 0 entries.
                        dirObj.put("Count", (fi.listFiles() == null ? 0 : fi.listFiles().length));
                        dirsSortedByName.put("" + j, dirObj);
                        // A fresh object per entry, because the stored one stays referenced from
                        // the result.
                        dirObj = new JSONObject();
                        j++;
                    }
                }

                // The SD card entry takes key "0" and every other entry moves up one key but keeps
                // its IDDir, which is then one less than its key.
                if (sdCardPath != null && path.contentEquals(externalStorageRoot)) {
                 int h=1;
                 JSONObject newdirsSortedByName = new JSONObject();

                    newdirsSortedByName.put("0", getDirInfo(sdCardPath));

                    for (i = 0; i < dirsSortedByName.length(); i++) {
                        newdirsSortedByName.put("" + h, dirsSortedByName.getJSONObject("" + i));
                        h++;
                    }
                    dirsSortedByName=newdirsSortedByName;
                }
            } catch (Exception e) {
            }
        }

     return dirsSortedByName;
    }

    /**
     * Posts sess, IDDir and CurrDirPage to app/getdir and returns the parsed reply, or null on an
     * empty token, a non-200 status, an empty body or any exception. nPage -1 asks for all files
     * with getAllFiles=1 and sends page 0.
     */
    public JSONObject fetchDirPage(String IDdir, int nPage )
    {
     String sess;
     HashMap<String,String> params = new HashMap<String,String>();
     BufferedReader reader = null;
     JSONObject result = null;
     HttpsURLConnection conn = null;
     InputStream inputStream = null;
     URL url;

        try
        {
            sess=settingsStore.getSessionData().getString("sess");
            StringBuilder out = new StringBuilder();
            if(sess.length()!=0)
            {
                params.put("sess", sess);
                params.put("IDDir",IDdir);
                if( nPage==-1 ) {
                    params.put("getAllFiles","1");
                    nPage=0;
                }

                params.put("CurrDirPage",""+nPage);
                url = new URL(activity.getResources().getString(R.string.domain_url)+"app/getdir");
                String paramsToSend = getPostDataString(params);
                conn = (HttpsURLConnection) url.openConnection();

                conn.setReadTimeout(15000 );
                conn.setConnectTimeout( 15000 );

                conn.setUseCaches (false);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(paramsToSend.length()));

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(paramsToSend);
                writer.flush();
                writer.close();

                if (conn.getResponseCode() == 200){
                    inputStream = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }

                    if(out.length()>0) {
                        result = new JSONObject(out.toString());
                    }
                }
            }
        }
        catch(Exception e){
            return result;
        }

        try {
            reader.close();
            inputStream.close();
            conn.disconnect();
        }
        catch(Exception e){
        }

     return result;
    }

     /**
      * Joins the pairs as key=value with & between them, both sides URL-encoded as UTF-8, so
      * {sess: "a b"} becomes "sess=a+b". The order follows HashMap iteration, which is
      * unspecified, and a null value makes URLEncoder throw NullPointerException.
      */
     public final String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

            for(Map.Entry<String, String> entry : params.entrySet()){
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

        return result.toString();
    }

    /**
     * Same request as fetchDirPage, but the reply is handed to a FileListLoader thread with a new
     * FileBrowser. Only JSONException is caught.
     */
    public void loadDirPageAsync(String IDdir, int nPage)
    {
    String sess;
    HashMap<String,String> params = new HashMap<String,String>();
    try
    {
        sess=settingsStore.getSessionData().getString("sess");
        if(sess.length()!=0)
        {
            params.put("sess", sess);
            params.put("IDDir",IDdir);
            params.put("CurrDirPage",""+nPage);

            HttpPostTask postTask = new HttpPostTask(new ResponseCallback(1) {
            @Override
            public void onResponse(JSONObject response) {
            FileBrowser fileBrowser = new FileBrowser();
            // Read when the reply arrives, not when the request was made.
            String currentMode=FileBrowser.currentMode;
               new FileListLoader(fileBrowser, response, currentMode).start();
             }
            });

            postTask.url=activity.getResources().getString(R.string.domain_url)+"app/getdir";
            postTask.params=params;

            postTask.startRequest();
        }
    }
    catch(JSONException e){
    }
    }

    /**
     * Units come from a comma-separated string resource; the exponent is the base-1024 logarithm,
     * capped at the last unit. Example: 1536 gives log1024 of about 1.06, so group 1, and 1536 /
     * 1024 = 1.5, rounded to two decimals, followed by units[1] with no space. Zero gives "0 b"; a
     * negative size makes the log NaN, which casts to group 0.
     */
    public String formatSize(long size)
    {
        String[] units = appContext.getResources().getString(R.string.HumanSize).split(",");
        if (size == 0) return "0 b";

        int digitGroups = Math.min((int) (Math.log(size) / Math.log(1024)), units.length - 1);

        return Math.round((size / Math.pow(1024, digitGroups)) * 100) / 100.0 + units[digitGroups];
    }

  /**
   * Posts sess, IDDir and newName to app/rename; true only when a 200 reply parses to an object
   * whose "Renamed" is 1. Any exception, including a missing "Renamed" key, gives false.
   */
  public boolean renameRemote(String IDdir, String newName)
  {
   String sess;
   boolean result = false;
   HashMap<String,String> params = new HashMap<String,String>();
   BufferedReader reader=null;
   InputStream inputStream=null;
   final HttpsURLConnection conn;
   URL url;

    try
    {
        sess=settingsStore.getSessionData().getString("sess");
        StringBuilder out = new StringBuilder();
        if(sess.length()!=0)
        {
            params.put("sess", sess);
            params.put("IDDir",IDdir);
            params.put("newName",newName);

            url = new URL(activity.getResources().getString(R.string.domain_url)+"app/rename");

            String paramsToSend = getPostDataString(params);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout( 15000 );
            conn.setConnectTimeout( 15000 );
            conn.setUseCaches (false);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(paramsToSend.length()));

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(paramsToSend);
            writer.flush();
            writer.close();

            if (conn.getResponseCode() == 200){
                inputStream = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                 out.append(line);
                }

                if(out.length()>0) {
                    JSONObject obj = new JSONObject(out.toString());
                    if(obj.getInt("Renamed")==1){
                        result=true;
                    }
                }
            }

            // Closing is inside the try, so a non-200 status leaves reader null and the caught
            // NullPointerException keeps result false.
            reader.close();
            inputStream.close();
            conn.disconnect();
        }
    }
    catch(Exception e){
    }

    return result;
  }

    /**
     * Linear search of the cached "remoteDir" array for the first entry whose IDDir equals IDdir;
     * null when none matches or the array is missing.
     */
    public JSONObject findRemoteDir(String IDdir)
    {
     JSONObject obj =null;
     JSONArray dirs = null;
     int i;

        try {
            dirs = dirTree.getJSONArray("remoteDir");

            for(i=0;i<dirs.length();i++) {
                if(dirs.getJSONObject(i)!=null && dirs.getJSONObject(i).getString("IDDir").contentEquals(IDdir)) return dirs.getJSONObject(i);
            }
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Every match is put under key "0", so a later match replaces an earlier one and the result
     * holds at most the last entry whose RefDirID equals refDir; empty when none matches.
     */
    public JSONObject findDirByRef(String refDir)
    {
     JSONObject matches=new JSONObject();
     JSONArray dirs=null;
     int i;

        try {
            dirs = dirTree.getJSONArray("remoteDir");
            for (i = 0; i < dirs.length(); i++) {
                if (dirs.getJSONObject(i) != null && dirs.getJSONObject(i).getString("RefDirID").contentEquals(refDir)) {
                    matches.put(0 + "", dirs.getJSONObject(i));
                }
            }
        } catch (Exception e) {
        }

        return matches;
    }

    /**
     * Sends the query as SearchId to app/getdir with getAllFiles=1, searchIDdir=all and
     * PositionSearch=-1, and returns the parsed reply, or null on the same failures as
     * fetchDirPage.
     */
    public JSONObject search(String query)
    {
     String sess;
     HashMap<String,String> params = new HashMap<String,String>();
     BufferedReader reader = null;
     JSONObject result = null;
     HttpsURLConnection conn = null;
     InputStream inputStream = null;
     URL url;

        try
        {
            sess=settingsStore.getSessionData().getString("sess");
            StringBuilder out = new StringBuilder();
            if(sess.length()!=0)
            {
                params.put("sess", sess);
                params.put("getAllFiles","1");
                params.put("searchIDdir","all");
                params.put("PositionSearch","-1");
                params.put("SearchId",query);

                url = new URL(activity.getResources().getString(R.string.domain_url)+"app/getdir");
                String paramsToSend = getPostDataString(params);
                conn = (HttpsURLConnection) url.openConnection();

                conn.setReadTimeout( 15000 );
                conn.setConnectTimeout( 15000 );

                conn.setUseCaches (false);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(paramsToSend.length()));

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(paramsToSend);
                writer.flush();
                writer.close();

                if (conn.getResponseCode() == 200){
                    inputStream = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;

                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }

                    if(out.length()>0) {
                        result = new JSONObject(out.toString());
                    }
                }
            }
        }
        catch(Exception e){
            return result;
        }

        try {
            reader.close();
            inputStream.close();
            conn.disconnect();
        }
        catch(Exception e){
        }

     return result;
    }
}
