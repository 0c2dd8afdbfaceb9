/*
 * Syncs the app's local ads directory with a remote FTP directory, then reports which local image
 * and audio files are available. run connects and logs in with credentials decoded from a built-in
 * string, and lists file names and sizes on both sides. It deletes local files that are gone
 * remotely or whose size differs, downloads remote image and audio files missing locally, and
 * relists the directory by extension. If anything in that sequence throws, the local directory is
 * emptied and null lists are reported. onDownloadFinished is called from the finally block in
 * either case.
 */
package net.meltetia.nscore;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * start() is overridden to wrap this object in a new Thread, so run executes on that new thread
 * and not on this Thread object itself.
 */
public class FtpDownloader extends Thread implements Runnable
{
    private String host;

    private String username;
    private String password;
    private String localAdsDir;

    private String[] imageFileList;
    private String[] audioFileList;
    private String[] audioFiles;
    private String[] imageFiles;

    private String remotePath;
    private String[] imageExtensions;
    private String[] audioExtensions;

    private FTPClient ftpClient;

    FtpDownloader(Context context, final String host)
    {
        this.host = host;
        // The decoded string is split on ':' into username, password and remote directory, in that
        // order. With fewer than three parts, construction throws ArrayIndexOutOfBoundsException.
        String[] cred = StringDecoder.decodeString("099109057118100068111120077068065119075105070049089109107054076051086122099105057115098050078104098067057106098050053109097087099118099072086105076087078118098110082108098110082122").split(":");
        username = cred[0];
        password = cred[1];

        ContextWrapper contextWrapper = new ContextWrapper(context);
        // The trailing slash matters because other methods build paths by plain concatenation,
        // such as localAdsDir + name.
        localAdsDir = contextWrapper.getApplicationInfo().dataDir
                + "/ads/";
        remotePath = cred[2];
        imageExtensions = new String[]{".jpg", ".png", ".gif", ".jpeg"};
        audioExtensions = new String[] {".mp3", ".wav"};
    }

    /**
     * Returns the remote names that are absent from localNames and end in an image or audio
     * extension; the size arrays and the client are not consulted. Remote
     * {"a.jpg","b.txt","c.mp3"} with local {"a.jpg"} yields ["c.mp3"]. The suffix match is
     * case-sensitive, so "X.JPG" is not picked. No name can match two extensions, so each is added
     * at most once.
     */
    private ArrayList<String> collectNewFiles(FTPClient f, final String[] localNames, final String[] localSizes, final String[] remoteNames, final String[] remoteSizes)
    {
        ArrayList<String> downloadList = new ArrayList<>();
        String[] exts = NsUtils.concatArrays(imageExtensions, audioExtensions);
        for(String s : remoteNames)
        {
            if(!Arrays.asList(localNames).contains(s))
            {
                for(String e : exts)
                {
                    if(s.endsWith(e))
                    {
                        downloadList.add(s);
                    }
                }
            }
        }
        Log.d("NSFTPClient","Total Download List Count : "+downloadList.size()+" files(s)");
        return downloadList;
    }

    private void prepareAudioList()
    {
        audioFileList = audioFiles;
    }

    private void ensureDirectory(final String path)
    {
        // mkdir creates only the last path element, so the parent dataDir must already exist.
        File dir = new File(path);
        if(!dir.exists())
        {
            Log.d("NSFTPClient", "directory not exist -> mkdir()");
            dir.mkdir();
        }
    }

    private void downloadFiles(FTPClient f, final ArrayList<String> downloadList)
    {
        for(String s : downloadList)
        {
            // Each remote name is fetched from the current remote directory and written under
            // localAdsDir with the same name.
            File downFile = new File(localAdsDir, s);
            FileOutputStream out = null;
            try
            {
                // The canonical-path check skips remote names such as "../x" that would resolve
                // outside the ads directory; no download is attempted for them.
                if(!isInsideAdsDir(downFile))
                {
                    Log.d("NSFTPClient", "Skip file outside ads directory : " + s);
                    continue;
                }
                out = new FileOutputStream(downFile);
                // A failed transfer leaves no partial file to be taken for a ready ad.
                if(!f.retrieveFile(s, out))
                    downFile.delete();
            } catch (Exception e)
            {
                e.printStackTrace();
                // Any exception, including a failure to open the output stream, removes the
                // possibly partial file.
                downFile.delete();
            } finally
            {
                // out stays null on the skip path, so only a stream that was actually opened is
                // closed.
                if(out != null)
                {
                    try
                    {
                        out.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links first. The appended separator makes the
     * prefix test stop at a directory boundary: with base "/d/ads/", the file "/d/ads2/x" does not
     * match, and neither does the ads directory itself.
     */
    private boolean isInsideAdsDir(final File file) throws IOException
    {
        String base = new File(localAdsDir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * For each local file: if the same name is listed remotely with an equal size, it is kept; if
     * the size differs, it is deleted and removed from both local arrays; if it is not listed
     * remotely, it is deleted but left in the arrays. Sizes are compared as decimal strings from
     * File.length and FTPFile.getSize. The --i makes the next pass revisit the same index. The
     * loop stops at the first null name.
     */
    private void removeStaleFiles(final String[] localNames, final String[] localSizes, final String[] remoteNames, final String[] remoteSizes)
    {
        for(int i = 0; i < localNames.length && localNames[i] != null; ++i)
        {
           //F Field에 해당 filename와 Remote의 filename과 같으면
            if(Arrays.asList(remoteNames).contains(localNames[i]))
            {
                int remoteIndex = NsUtils.indexOf(remoteNames, localNames[i]);
                if(!localSizes[i].equals(remoteSizes[remoteIndex]))
                {
                    // The changed file is removed from localNames here, before collectNewFiles
                    // checks that array.
                    NsUtils.deleteFile(localAdsDir + localNames[i]);

                    NsUtils.removeElementAt(localNames, i);
                    NsUtils.removeElementAt(localSizes, i);
                    --i;
                }
            }
            //F와 Remote의 filename과 같지않으면
            else
            {
                NsUtils.deleteFile(localAdsDir + localNames[i]);
            }
        }
    }

    // fileField: 0 = name, 1 = size; fileType: 0 = all, 1 = image, 2 = audio
    private String[] listLocalFiles(int fileField, int fileType)
    {
        // run creates the directory before this is called. A null result would throw inside run's
        // try block and take the failure path.
        File[] files = new File(localAdsDir).listFiles();
        ArrayList<String> values = new ArrayList<>();
        for(File f : files)
        {
            switch(fileType)
            {
                case 0:
                    if(fileField == 0)
                        values.add(f.getName());
                    else if(fileField == 1)
                        values.add(Long.toString(f.length()));
                    break;
                // Types 1 and 2 add only names, whatever fileField is.
                case 1:
                    for(String s : imageExtensions)
                        if(f.getName().endsWith(s))
                            values.add(f.getName());
                    break;
                case 2:
                    for (String s : audioExtensions)
                        if (f.getName().endsWith(s))
                            values.add(f.getName());
                    break;
            }

        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Lists the current working directory, which run has set to remotePath. On any exception it
     * prints the trace and returns null, which makes the later steps in run throw and take its
     * failure path.
     */
    private String[] listRemoteFiles(FTPClient f, int fileField)
    {
        FTPFile[] files = null;
        String[] values = null;
        try
        {
            files = f.listFiles();
            ArrayList<String> result = new ArrayList<>();
            for(FTPFile file : files)
            {
                if(fileField == 0)
                {
                    result.add(file.getName());
                }
                else if(fileField == 1)
                {
                    result.add(Long.toString(file.getSize()));
                }
            }
            values = result.toArray(new String[result.size()]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return values;
    }

    private void prepareImageList()
    {
        imageFileList = imageFiles;
    }

    /**
     * Deletes every entry directly under path. File.delete does not remove a non-empty
     * subdirectory.
     */
    private void clearDirectory(final String path)
    {
        File pathFile = new File(path);
        if(pathFile.isDirectory()){
            String[] fileList = pathFile.list();
            if(fileList != null)
            {
                for(String filename : fileList){
                    File file = new File(pathFile, filename);
                    file.delete();
                }
            }
        }
    }

    interface DownloadListener
    {
        void onAudioFilesReady(String[] audioFiles);
        void onImageFilesReady(String[] imageFiles);
        void onDownloadFinished();
    }

    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onAudioFilesReady(String[] audioFiles) {}
        @Override
        public void onImageFilesReady(String[] imageFiles) {}
        @Override
        public void onDownloadFinished() {}
    };

    final void setListener(DownloadListener l)
    {
        listener = l;
    }

    public void run()
    {
        // The work runs on the thread created in start(), so these calls name and prioritise that
        // thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        Thread.currentThread().setName("N-Sound FTPClient");
        try
        {
            Log.d("NSFTPClient", "FTP START");
            ftpClient = new FTPClient();
            ftpClient.connect(this.host);
            ftpClient.login(username, password);
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.enterLocalPassiveMode();
            ftpClient.changeWorkingDirectory(remotePath);
            // setSoTimeout needs an open socket, so it comes after connect. The 1000 ms value
            // bounds each blocking read on the control connection.
            ftpClient.setSoTimeout(1000);
            if (ftpClient.isConnected())
            {
                Log.d("NSFTPClient","FTP Connection Success");

                // The directory must exist before it is listed, since File.listFiles returns null
                // for a missing directory.
                ensureDirectory(localAdsDir);

                // Names and sizes come from separate listings and are paired by index on each
                // side.
                String[] localNames = listLocalFiles(0, 0);
                String[] localSizes = listLocalFiles(1, 0);
                String[] remoteNames = listRemoteFiles(ftpClient, 0);
                String[] remoteSizes = listRemoteFiles(ftpClient, 1);

                // Order matters: stale removal edits localNames before collectNewFiles reads it.
                removeStaleFiles(localNames, localSizes, remoteNames, remoteSizes);
                ArrayList<String> downloadList = collectNewFiles(ftpClient, localNames, localSizes, remoteNames, remoteSizes);
                downloadFiles(ftpClient, downloadList);

                // Relisting after the downloads captures what is actually on disk, including files
                // kept from earlier runs.
                audioFiles = listLocalFiles(0, 2);
                imageFiles = listLocalFiles(0, 1);

                prepareAudioList();
                listener.onAudioFilesReady(audioFileList);
                prepareImageList();
                listener.onImageFilesReady(imageFileList);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("NSFTPClient", "FTP Connection Fail");
            Log.d("NSFTPClient", "Clear Directory in \""+localAdsDir+"\"");
            // On failure the whole ads directory is emptied, so no partly synced set stays on
            // disk. Both lists are then reported as null.
            clearDirectory(localAdsDir);

            audioFiles = null;
            imageFiles = null;

            listener.onAudioFilesReady(null);
            listener.onImageFilesReady(null);
        } finally {
            try
            {
                // disconnect runs on both success and failure. An error from it is only logged,
                // and onDownloadFinished still follows.
                ftpClient.disconnect();
                ftpClient = null;
                Log.d("NSFTPClient", "FTP Connection Disconnected");
            } catch (Exception e)
            {
                e.printStackTrace();
                Log.d("NSFTPClient", "FTP Connection Disconnect Error");
            }
            listener.onDownloadFinished();
        }
    }

    public void start()
    {
        new Thread(this).start();
    }
}
