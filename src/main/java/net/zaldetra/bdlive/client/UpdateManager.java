package net.zaldetra.bdlive.client;

import com.javelindvd.bluray.utility.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.zaldetra.PlaylistClipReadyEvent;
import net.zaldetra.PlaylistClipReadyListener;
import net.zaldetra.UpdateStateChangeEvent;
import net.zaldetra.UpdateStateChangeListener;
import net.zaldetra.UpdateStatus;
import net.zaldetra.UpdateStatusEvent;
import net.zaldetra.UpdateStatusListener;

import org.bluray.storage.DataAreaInfo;
import org.bluray.storage.StorageManager;
import org.bluray.ti.Disc;
import org.bluray.ti.DiscManager;
import org.bluray.vfs.PreparingFailedException;
import org.bluray.vfs.VFSManager;

/**
 * Manages the download, removal and VFS activation of disc updates and of
 * progressive playlist clips.  Each requested operation is run on a worker
 * thread, and its progress is reported to the registered listeners.
 */
public class UpdateManager
	implements Runnable
{
    /**
     * The singleton instance.
     */
    private static UpdateManager instance;

    /**
     * The exchange used to read and write update properties and to raise
     * errors.
     */
    private BDLiveExchange exchange;

    /**
     * The worker thread running the current operation.
     */
    private Thread worker;

    /**
     * The local update status for the currently executing update/download.
     */
    private UpdateStatus status;

    /**
     * A list of <code>UpdateStatusListener</code> instances listening for
     * progress from the currently active operation.
     */
    private ArrayList statusListeners;

    /**
     * A list of <code>UpdateStateChangeListener</code> instances listening for
     * state changes.
     */
    private ArrayList stateListeners;

    /**
     * A list of <code>PlaylistClipReadyListener</code> instances notified when
     * progressive playlist clips are ready.
     */
    private ArrayList clipListeners;

    /**
     * The identifier appended to the binding-unit root path.
     */
    private String userId;

    /**
     * The current state of the manager.  See <code>UPDATE_STATE_*</code>
     * constants for valid values.
     */
    private volatile int state;

    /**
     * An object to be used for locking and synchronizing worker threads.
     */
    private Object lock;

    /**
     * The type of process currently running.  See <code>UPDATE_PROCESS_*</code>
     * constants for valid values.
     */
    private int process;

    /**
     * The current update that the current process is operating on.
     */
    private int updateIndex;

    /**
     * The current playlist that the current process is operating on.
     */
    private int playlistIndex;

    /**
     * The first clip to be transferred by the current process.
     */
    private int clipStart;

    /**
     * The number of clips that are expected to be transferred.
     */
    private int clipCount;

    /**
     * True if the update must be active before clips are transferred, and the
     * transferred clips are to be enabled.
     */
    private boolean requireActive;

    /**
     * The flag passed to the VFS when requesting updating.
     */
    private boolean shared;

    /**
     * The size of the currently selected update, in order to determine if there
     * is sufficient storage remaining to download it.
     */
    private long updateSize;

    /**
     * True if the current process has been directed to abort.
     */
    private volatile boolean aborted;

    /**
     * True if the current process has been paused.
     */
    private volatile boolean paused;

    /**
     * True once this instance has been stopped.
     */
    private volatile boolean stopped = false;

    /**
     * The updates directory under the update's storage root.
     */
    private String sharedUpdatesDir;

    /**
     * The update's directory under <code>sharedUpdatesDir</code>.
     */
    private String sharedUpdateDir;

    /**
     * The update's version directory under <code>sharedUpdateDir</code>.
     */
    private String sharedVersionDir;

    /**
     * The updates directory under the disc root for shared updates, otherwise
     * the same as <code>sharedUpdatesDir</code>.
     */
    private String localUpdatesDir;

    /**
     * The update's directory under <code>localUpdatesDir</code>.
     */
    private String localUpdateDir;

    /**
     * The update's version directory under <code>localUpdateDir</code>.
     */
    private String localVersionDir;

    /**
     * The current manifest file entry.
     */
    private UpdateFile manifest;

    /**
     * The copy of the manifest file in the user directory, used when
     * requesting VFS updating.
     */
    private UpdateFile localManifest;

    /**
     * The current signature file entry.
     */
    private UpdateFile signature;

    /**
     * The copy of the signature file in the user directory, used when
     * requesting VFS updating.
     */
    private UpdateFile localSignature;

    /**
     * The currently defined list of files for an update.
     */
    private UpdateFile[] files;

	/**
	 * True if credential override is enabled and the player is capable, false
	 * if otherwise.
	 */
	private boolean credentialCapable;

	/**
	 * The org-id to use for credential override.
	 */
	private String credentialOrg;

    /**
     * Tracks the number of worker threads created so far.
     */
    private static int workerCount = 0;

    /**
	 * Returns the singleton, creating it for the given exchange if it does not
     * exist yet.
     * 
     * @param exchange The exchange to direct all requests at.
     * @param userId The identifier appended to the binding-unit root path.
     * 
     * @return The <code>UpdateManager</code> instance, or null if none exists
     *          and no exchange was given.
     */
    public static synchronized UpdateManager getInstance(
            BDLiveExchange exchange, String userId)
    {
        // Once the instance exists, later calls return it and ignore both arguments. With no
        // instance and a null exchange, null is returned.
        if (instance == null && exchange != null)
            instance = new UpdateManager(exchange, userId);
        return instance;
    }

    /**
	 * Clears any reference to static instance of the
     * <code>UpdateManager</code>.
     */
    private static synchronized void clearInstance()
    {
        instance = null;
    }

    /**
	 * Creates the manager for the given exchange.
     * 
     * @param exchange The exchange to direct all requests at.
     * @param userId The identifier appended to the binding-unit root path.
     */
    private UpdateManager(BDLiveExchange exchange, String userId)
    {
        this.lock = new Object();
        this.exchange = exchange;
        this.userId = userId;
        this.state = UPDATE_STATE_INACTIVE;
        this.status = new UpdateStatus();
        this.process = UPDATE_PROCESS_NONE;
        this.updateIndex = 0;
        this.clipListeners = new ArrayList();
        this.statusListeners = new ArrayList();
        this.stateListeners = new ArrayList();
    }

    /**
	 * This method may be called on the <code>UpdateManager</code> instance to
     * shutdown the worker thread and clear the singleton.  A subsequent call
     * to <code>getInstance</code> would be required.
     */
    public final synchronized void stop()
    {
        // stopped makes this object refuse every later request and listener registration.
        // getInstance builds a new manager once the instance is cleared.
        stopped = true;
        this.wakeWorker();
        if (this.worker != null && this.worker.isAlive())
        {
            try
            {
                // join waits until the worker reaches an abort check point, and a blocking network
                // read can delay that. stop holds this object's lock meanwhile, so start requests
                // from other threads wait too.
                this.worker.join();
            }
            catch (InterruptedException ie)
            {
                // do nothing
            }
        }
        // The singleton is cleared only after the worker has ended.
        clearInstance();
    }

    /**
	 * This method represents the main body of the worker thread.
     */
    public void run()
    {
        // Every run ends in exactly one of DONE, CANCELLED or ERROR. Each of these lets the next
        // request start.
        int error = ERROR_NONE;
        try
        {
            // perform requested action
            switch (this.process)
            {
                case UPDATE_PROCESS_NONE:
                    break;
                case UPDATE_PROCESS_STATUS:
                case UPDATE_PROCESS_REQUEST_VFS_UPDATING:
                case UPDATE_PROCESS_REMOVE:
                case UPDATE_PROCESS_DOWNLOAD:
                    error = this.runUpdateProcess();
                    break;
                case UPDATE_PROCESS_PLAYLIST_STATUS:
                case UPDATE_PROCESS_PLAYLIST_REMOVE:
                case UPDATE_PROCESS_PLAYLIST_TRANSFER:
                    error = this.runPlaylistProcess();
                    break;
                default:
                    // invalid process selected - return internal error
                    error = ERROR_INTERNAL;
                    this.raiseError(ERROR_INTERNAL, "Unknown process selected: " +
                            this.process);
                    break;
            }
        }
        // catch basic error handle
        catch (SecurityException se)
        {
            error = ERROR_ACCESS_DENIED;
            raiseError(error, se.toString());
            Debug.printStackTrace(se);
        }
        catch (Exception e)
        {
            error = ERROR_INTERNAL;
            raiseError(error, e.toString());
            Debug.printStackTrace(e);
        }
        finally
        {
            if (error == ERROR_NONE)
                this.setState(UPDATE_STATE_DONE, error);
            else if (error == ERROR_CANCELLED)
                this.setState(UPDATE_STATE_CANCELLED, error);
            else
                this.setState(UPDATE_STATE_ERROR, error);
        }
    }

    /**
	 * This method signals the worker thread to abort and wakes it if it is
     * waiting.
     */
    private void wakeWorker()
    {
        // aborted is set only while a worker is alive. Each new request clears it again before it
        // starts.
        if (this.worker != null && this.worker.isAlive())
        {
            Debug.log(CLASS_NAME, 4,
                    "Sending signal to stop worker thread.");
            this.aborted = true;
            // notifyAll needs the lock's monitor. It wakes a worker waiting in waitIfPaused.
            synchronized (this.lock)
            {
                this.lock.notifyAll();
            }
        }
    }

    /**
	 * This method allows the caller to request that the current action being
     * performed be cancelled.
     */
    public final boolean cancel()
    {
        // Cancelling only raises the abort flag. The worker stops at its next check point, and a
        // paused worker is woken so it can see the flag.
        boolean success = false;
        if (this.process != UPDATE_PROCESS_NONE &&
                (this.state == UPDATE_STATE_RUNNING ||
                this.state == UPDATE_STATE_STARTING))
        {
            this.wakeWorker();
            success = true;
        }
        return success;
    }

    /**
	 * This method sets the status property of the given progressive playlist
     * from the files present in local storage.
     * 
     * @param updateIndex The index of the update containing the playlist.
     * @param playlistIndex The playlist index of the update.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean setPlaylistStatus(int updateIndex, int playlistIndex)
    {
        boolean success = false;
        if (this.stopped == false)
        {
            // Clip 0 with count -1 covers the whole playlist. Clip 0 must exist for the request to
            // be accepted, so a playlist with no clips is refused.
            success = this.startPlaylistTransfer(UPDATE_PROCESS_PLAYLIST_STATUS,
                    updateIndex, playlistIndex, 0, -1, false);
        }
        return success;
    }

    /**
	 * This method sets the status property of the given update from the files
     * present in local storage.
     * 
     * @param updateIndex The index of the update.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean checkStatus(int updateIndex)
    {
        boolean success = false;
        // -1 is left to checkAllStatus.
        if (this.stopped == false && updateIndex > -1)
        {
            success = this.startProcess(UPDATE_PROCESS_STATUS, updateIndex);
        }
        return success;
    }

    /**
	 * This method sets the status property of all updates from the files
     * present in local storage.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean checkAllStatus()
    {
        boolean success = false;
        if (this.stopped == false)
        {
            success = this.startProcess(UPDATE_PROCESS_STATUS, -1);
        }
        return success;
    }

    /**
	 * This method deletes a selected clip file from local storage.
     * 
     * @param updateIndex The update index containing the playlist containing
     *            the specified clip index.
     * @param playlistIndex The playlist index of the update containing the
     *            specified clip index.
     * @param clipIndex The clip index of the playlist to be selected for
     *            deletion.
     * 
     * @return The result of the operation, an error if the clip path is not
     *         defined, is not present in the file system or could not be
     *         removed from the file system.
     */
    public final int deleteClip(int updateIndex, int playlistIndex, int clipIndex)
    {
        int result = ERROR_NONE;
        File clip;
        String clipName;

        // find the clip to be deleted
        String orgId = this.getGrantorOrgId(updateIndex);
		// The organization id is used only if the player passed the capability probe, the same
		// condition applied when clips are fetched.
		if (!this.isCredentialCapable(updateIndex, orgId))
			orgId = null;
		clipName = this.buildClipPath(updateIndex, playlistIndex, clipIndex,
				orgId);
		if (clipName != null)
		{
			clip = new File(clipName);
			// A missing file is an error here, unlike in deleteFile, which ignores it.
			if (clip.isFile())
			{
				if (!clip.delete())
				{
					result = ERROR_DELETE_FAILED;
					this.raiseError(result, "Unable to delete file: " +
							Debug.quote(clipName));
				}
			}
			else
			{
				result = ERROR_INTERNAL;
				this.raiseError(result, "File does not exist or is not a file: " +
						Debug.quote(clipName));
			}
		}
		else
			result = ERROR_BAD_ARGUMENT;
        return result;
    }

    /**
	 * This method disables a clip at the VFS level and optionally deletes its
     * file.
     * 
     * @param updateIndex The update index containing the playlist containing
     *            the specified clip.
     * @param playlistIndex The playlist index of the update containing the
     *            specified clip index.
     * @param clipIndex The clip index of the playlist.
     * @param removeFile True if the clip file is to be deleted.
     * 
     * @return The result of the operation.
     */
    public final int removeClip(int updateIndex, int playlistIndex,
            int clipIndex, boolean removeFile)
    {
        // The file is deleted only after the VFS disabled the clip, so an enabled clip never loses
        // its file through this call.
        int result;

        // disable clip
        result = this.disableClipInternal(updateIndex, playlistIndex,
                clipIndex, true);

        // delete clip if it was disabled
        if (removeFile && result == ERROR_NONE)
            result = this.deleteClip(updateIndex, playlistIndex, clipIndex);
        return result;
    }

    /**
	 * This method instructs the player to enable a clip at the VFS level.
     * 
     * @param updateIndex The update index containing the playlist containing
     *            the specified clip.
     * @param playlistIndex The playlist index of the update containing the
     *            specified clip index.
     * @param clipIndex The clip index of the playlist.
     * 
     * @return The result of the operation.
     */
    public final int enableClip(int updateIndex, int playlistIndex, int clipIndex)
    {
        int result = ERROR_NONE;
        result = this.enableClipInternal(updateIndex, playlistIndex, clipIndex);
        return result;
    }

    /**
	 * This method returns the currently running playlist operation's first clip
     * index, or -1 if no playlist operation is running.
     */
    public final int getClipIndex()
    {
        int clipIndex = -1;
        int process = this.getProcess();
        if (process == UPDATE_PROCESS_PLAYLIST_TRANSFER ||
                process == UPDATE_PROCESS_PLAYLIST_STATUS ||
                process == UPDATE_PROCESS_PLAYLIST_REMOVE)
        {
            clipIndex = this.clipStart;
        }
        return clipIndex;
    }

    /**
     * This method returns indices of clips which are enabled or disabled.
     * 
     * @param updateIndex The update index to query for the specified playlist.
     * @param playlistIndex The playlist index to query for a clip.
     * @param enabled True to return enabled clips, false to return disabled
     *            clips.
     * 
     * @return An array of clip indices that match the requested criteria.
     */
    public final int[] getClipIndices(int updateIndex, int playlistIndex,
    		boolean enabled)
    {
        // Without a VFS manager, a disabled clip list or a clip count property, an empty array is
        // returned whatever enabled asks for.
        int[] clipIndices = new int[] {};
        String clipId;
        boolean mark;
        String[] disabledClipIds;
        VFSManager vfsMgr;
        String countProperty;
        int countValue;
        vfsMgr = VFSManager.getInstance();
        if (vfsMgr != null)
        {
            try
            {
                disabledClipIds = vfsMgr.getDisabledClipIDs();
                if (disabledClipIds != null)
                {
                    countProperty = getProperty("rcdb.vfs.update." + updateIndex +
                            ".ppl." + playlistIndex + ".clipcount");
                    if (countProperty != null)
                    {
                        // A non-numeric count throws, and is raised as ERROR_INTERNAL like other
                        // failures here.
                        countValue = Integer.parseInt(countProperty);
                        ArrayList marked = new ArrayList();
                        for (int i = 0; i < countValue; i++)
                        {
                            clipId = getProperty("rcdb.vfs.update." + updateIndex +
                                    ".ppl." + playlistIndex + ".clip." + i +
                                    ".clipid");
                            // A clip counts as enabled unless its clip id is in the VFS's disabled
                            // list. A clip with no clipid property never matches one, so it counts
                            // as enabled.
                            mark = true;
                            for (int j = 0; j < disabledClipIds.length; j++)
                            {
                                if (disabledClipIds[j] != null)
                                {
                                    if (disabledClipIds[j].equals(clipId))
                                    {
                                        mark = false;
                                        break;
                                    }
                                }
                            }
                            
                            // mark the clips to be returned
                            if (enabled == mark)
                                marked.add(new Integer(i));
                        }
                        clipIndices = new int[marked.size()];
                        for (int i = 0; i < marked.size(); i++)
                        {
                            clipIndices[i] = ((Integer)marked.get(i)).intValue();
                        }
                    }
                }
            }
            // catch basic error handle
            catch (SecurityException se)
            {
                raiseError(ERROR_ACCESS_DENIED, se.toString());
                Debug.printStackTrace(se);
            }
            catch (Exception e)
            {
                raiseError(ERROR_INTERNAL, e.toString());
                Debug.printStackTrace(e);
            }
        }
        return clipIndices;
    }

    /**
	 * This method returns the currently running playlist operation's playlist
     * index, or -1 if no playlist operation is running.
     */
    public final int getPlaylistIndex()
    {
        int playlistIndex = -1;
        int process = this.getProcess();
        if (process == UPDATE_PROCESS_PLAYLIST_TRANSFER ||
                process == UPDATE_PROCESS_PLAYLIST_STATUS ||
                process == UPDATE_PROCESS_PLAYLIST_REMOVE)
        {
            playlistIndex = this.playlistIndex;
        }
        return playlistIndex;
    }

    /**
	 * This method returns the currently running operation's update index.  If
     * no operation is running, -1 is returned.  If the operation runs over all
     * updates and has not started yet, 0 is returned.
     */
    public final int getUpdateIndex()
    {
        int updateIndex = -1;
        if (this.getProcess() != UPDATE_PROCESS_NONE)
        {
            updateIndex = this.updateIndex;
            if (updateIndex == -1)
                updateIndex = 0;
        }
        return updateIndex;
    }

    /**
	 * This method returns the currently running process, or
     * <code>UPDATE_PROCESS_NONE</code> if the worker thread is not running.
     */
    public final int getProcess()
    {
        int process = UPDATE_PROCESS_NONE;
        // NONE is reported once the worker has ended, even though the process field keeps its last
        // value. cancel and the pause methods still read that field together with the state.
        if (this.worker != null && this.worker.isAlive())
            process = this.process;
        return process;
    }

    /**
	 * This method returns the current state of the manager.
     */
    public final int getState()
    {
        return this.state;
    }

    /**
     * This method returns the enabled status for the specified clip.
     * 
     * @param updateIndex The update index to query for the specified playlist.
     * @param playlistIndex The playlist index to query for a clip.
     * @param clipIndex The index of the clip to query.
     * 
     * @return True if the specified clip is enabled.
     */
    public final boolean isClipEnabled(int updateIndex, int playlistIndex, int clipIndex)
    {
        // false is returned when there is no clipid property, no VFS manager, or the VFS call
        // throws.
        boolean enabled = false;
        String clipId;
        VFSManager vfsMgr;
        clipId = this.getProperty("rcdb.vfs.update." + updateIndex + ".ppl." +
                playlistIndex + ".clip." + clipIndex + ".clipid");
        if (clipId != null)
        {
            vfsMgr = VFSManager.getInstance();
            if (vfsMgr != null)
            {
                try
                {
                    enabled = vfsMgr.isEnabledClip(clipId);
                }
                // catch basic error handle
                catch (SecurityException se)
                {
                    raiseError(ERROR_ACCESS_DENIED, se.toString());
                    Debug.printStackTrace(se);
                }
                catch (Exception e)
                {
                    raiseError(ERROR_INTERNAL, e.toString());
                    Debug.printStackTrace(e);
                }
            }
        }
        return enabled;
    }

    /**
	 * This method allows the caller to request that the current playlist
     * operation be paused.
     */
    public final boolean pauseTransfer()
    {
        boolean success = false;
        // Pausing only sets a flag. Until the worker reaches its next check point the state is not
        // PAUSED, so a resume called before then returns false.
        if ((this.process == UPDATE_PROCESS_PLAYLIST_STATUS ||
                this.process == UPDATE_PROCESS_PLAYLIST_REMOVE ||
                this.process == UPDATE_PROCESS_PLAYLIST_TRANSFER) &&
                (this.state == UPDATE_STATE_RUNNING ||
                this.state == UPDATE_STATE_STARTING))
        {
            this.paused = true;
            success = true;
        }
        return success;
    }

    /**
	 * This method allows the caller to request that the current action being
     * performed be paused.
     */
    public final boolean pauseProcess()
    {
        boolean success = false;
        if (this.process != UPDATE_PROCESS_NONE &&
                (this.state == UPDATE_STATE_RUNNING ||
                this.state == UPDATE_STATE_STARTING))
        {
            this.paused = true;
            success = true;
        }
        return success;
    }

    /**
	 * This method downloads the manifest and signature of an update and
     * requests the VFS to update with them.
     * 
     * @param updateIndex The index of the update.
     * @param shared The flag passed to the VFS with the request.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean startVfsUpdating(int updateIndex, boolean shared)
    {
        boolean success = false;
        if (this.stopped == false)
        {
            // The flag is kept for the worker, which passes it to requestVfsUpdating.
            this.shared = shared;
            success = this.startProcess(UPDATE_PROCESS_REQUEST_VFS_UPDATING,
                    updateIndex);
        }
        return success;
    }

    /**
	 * This method disables the clips of a progressive playlist and removes
     * their files.
     * 
     * @param updateIndex The index of the update containing the playlist.
     * @param playlistIndex The playlist index of the update.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean setPlaylistRemoved(int updateIndex, int playlistIndex)
    {
        boolean success = false;
        if (this.stopped == false)
        {
            // As with setPlaylistStatus, clip 0 must exist, so a playlist with no clips cannot be
            // removed through this call.
            success = this.startPlaylistTransfer(UPDATE_PROCESS_PLAYLIST_REMOVE,
                    updateIndex, playlistIndex, 0, -1, false);
        }
        return success;
    }

    /**
	 * This method removes the files of an update.
     * 
     * @param updateIndex The index of the update, or -1 for all updates.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean removeUpdate(int updateIndex)
    {
        boolean success = false;
        if (this.stopped == false)
        {
            success = this.startProcess(UPDATE_PROCESS_REMOVE, updateIndex);
        }
        return success;
    }

    /**
	 * This method allows the caller to request that if the current playlist
     * operation has been paused, to resume it.
     */
    public final boolean resumeTransfer()
    {
        boolean success = false;
        // Resuming requires the worker to have actually entered PAUSED.
        if ((this.process == UPDATE_PROCESS_PLAYLIST_STATUS ||
                this.process == UPDATE_PROCESS_PLAYLIST_REMOVE ||
                this.process == UPDATE_PROCESS_PLAYLIST_TRANSFER) &&
                this.state == UPDATE_STATE_PAUSED)
        {
            // paused is cleared before the notify, so the woken worker's loop condition fails and
            // it carries on.
            this.paused = false;
            synchronized (this.lock)
            {
                this.lock.notifyAll();
                success = true;
            }
        }
        return success;
    }

    /**
	 * This method allows the caller to request that if the current action being
     * performed has been paused, to resume it.
     */
    public final boolean resumeAll()
    {
        boolean success = false;
        if (this.state == UPDATE_STATE_PAUSED)
        {
            this.paused = false;
            synchronized (this.lock)
            {
                this.lock.notifyAll();
                success = true;
            }
        }
        return success;
    }

    /**
	 * This method requests VFS updating without manifest and signature files.
     * 
     * @return The result of the operation.
     */
    public final int clearVfsUpdating()
    {
        // Both paths are null, so the copy check in requestVfsUpdating passes and the VFS is asked
        // to update with no manifest or signature. Pending updates are then reset to present. This
        // runs on the caller's thread, not the worker.
        return this.requestVfsUpdating(null, null, false);
    }

    /**
	 * This method transfers a range of clips of a progressive playlist.
     * 
     * @param updateIndex The index of the update containing the playlist.
     * @param playlistIndex The playlist index of the update.
     * @param clipIndex The first clip to transfer.
     * @param clipCount The number of clips to transfer, or -1 for all
     *            remaining clips.
     * @param active True if the update must be active and the transferred
     *            clips are to be enabled.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean setPlaylistTransfer(int updateIndex, int playlistIndex,
            int clipIndex, int clipCount, boolean active)
    {
        boolean success = false;
        if (this.stopped == false)
        {
            success = this.startPlaylistTransfer(UPDATE_PROCESS_PLAYLIST_TRANSFER,
                    updateIndex, playlistIndex, clipIndex, clipCount, active);
        }
        return success;
    }

    /**
	 * This method downloads all files of an update.
     * 
     * @param updateIndex The index of the update, or -1 for all updates.
     * 
     * @return True if the request has been successfully validated and then sent
     *         to the updater thread, false if otherwise.
     */
    public final boolean downloadUpdate(int updateIndex)
    {
        boolean success = false;
        if (this.stopped == false)
        {
            success = this.startProcess(UPDATE_PROCESS_DOWNLOAD, updateIndex);
        }
        return success;
    }

    /**
	 * Adds a listener notified when progressive playlist clips are ready.
     */
    public final void addClipReadyListener(PlaylistClipReadyListener l)
    {
        if (l != null && this.clipListeners != null && !this.stopped)
        {
            synchronized (this.clipListeners)
            {
                this.clipListeners.add(l);
            }
        }
    }

    /**
	 * Adds a listener notified of state changes.
     */
    public final void addStateListener(UpdateStateChangeListener l)
    {
        if (l != null && this.stateListeners != null && !this.stopped)
        {
            synchronized (this.stateListeners)
            {
                this.stateListeners.add(l);
            }
        }
    }

    /**
	 * Adds a listener notified of transfer progress.
     */
    public final void addStatusListener(UpdateStatusListener l)
    {
        if (l != null && this.statusListeners != null && !this.stopped)
        {
            synchronized (this.statusListeners)
            {
                this.statusListeners.add(l);
            }
        }
    }

    /**
	 * Removes a state change listener.
     */
    public final void removeStateListener(UpdateStateChangeListener l)
    {
        if (l != null && this.stateListeners != null)
        {
            synchronized (this.stateListeners)
            {
                this.stateListeners.remove(l);
            }
        }
    }

    /**
	 * Removes a transfer progress listener.
     */
    public final void removeStatusListener(UpdateStatusListener l)
    {
        if (l != null && this.statusListeners != null)
        {
            synchronized (this.statusListeners)
            {
                this.statusListeners.remove(l);
            }
        }
    }

    /**
     * Notifies listeners that a progressive playlist clip has been stored
     * locally and is ready to be played.
     */
    private void fireClipReady(int updateIndex, int playlistIndex,
            int clipIndex, boolean active)
    {
        Object[] listeners;
        PlaylistClipReadyEvent event;
		// if we have listeners
		if (this.clipListeners.size() > 0)
		{
			event = new PlaylistClipReadyEvent(this, updateIndex, playlistIndex,
					clipIndex, active);
			// copy list
			if(this.clipListeners != null)
			{
				synchronized (this.clipListeners)
				{
					// Clip ready events are sent only from the worker thread during a transfer.
					listeners = this.clipListeners.toArray();
				}
				// fire to listeners
				for (int i = 0; i < listeners.length; i++)
				{
					if(listeners[i] != null)
						((PlaylistClipReadyListener)listeners[i]).playlistClipReady(event);
				}
			}
		}
    }

    /**
	 * Raises an error through the exchange.
     * 
     * @param code The code of the error that occurred.
     * @param message The error message.
     */
    private void raiseError(int code, String message)
    {
        if (this.exchange != null)
        {
            this.exchange.raiseRCDbError(code, message);
        }
    }

    /**
	 * Notifies status listeners of transfer progress.
     */
    private void fireStatusChanged(UpdateStatus evt)
    {
        Object[] listeners;
        UpdateStatusEvent event;
		// if we have listeners
		if (this.statusListeners.size() > 0)
		{
			// Status events are sent from the worker thread and always pass this.status, which the
			// worker keeps changing as it goes on.
			event = new UpdateStatusEvent(this, evt);
			// copy list
			if(this.statusListeners != null)
			{
				synchronized (this.statusListeners)
				{
					listeners = this.statusListeners.toArray();
				}
				// fire to listeners
				for (int i = 0; i < listeners.length; i++)
				{
					if(listeners[i] != null)
						((UpdateStatusListener)listeners[i]).updateStatusChanged(event);
				}
			}
		}
    }

    /**
	 * This method returns the local path of the current disc's directory under
     * the binding-unit path.
     */
    protected final String getDiscRoot()
    {
        char sep = getFileSeparator();
        String discId = getDiscId();
		// The disc root is the binding-unit path, a separator and the disc id. A disc without an
		// id uses "0".
		return getBindingUnitPath() + sep + discId;
    }

    /**
	 * This method returns the binding-unit root followed by the user id.
     */
    private String getBindingUnitPath()
    {
        char sep = getFileSeparator();
        String bindingUnitRoot = System.getProperty("bluray.bindingunit.root");
        // Example: with a binding-unit root R, user id u1 and '/' as separator, the path is R/u1.
        return bindingUnitRoot + sep + this.userId;
    }

    /**
	 * This method returns the number of clips defined for the given
     * progressive playlist.
     * 
     * @return The clip count, or zero if it is not defined.
     */
    private int getClipCount(int updateIndex, int playlistIndex)
    {
        // A non-numeric value throws NumberFormatException to the caller. A missing property means
        // 0 clips, so every clip index is then invalid.
        int clipCount = 0;
        String value;
        String property = "rcdb.vfs.update." + updateIndex + ".ppl." +
                playlistIndex + ".clipcount";
        value = this.exchange.getProperty(property);
        if (value != null)
            clipCount = Integer.parseInt(value);
        return clipCount;
    }

    /**
	 * This method returns the number of updates defined in the exchange.
     * 
     * @return The update count, or zero if it is not defined.
     */
    private int getUpdateCount()
    {
        int updateCount = 0;
        String value;
		String property = "rcdb.vfs.update.count";
		value = this.exchange.getProperty(property);
		if (value != null)
			updateCount = Integer.parseInt(value);
		return updateCount;
	}

 	/**
	 * Attempts to verify that the specified update index is
	 * within the current update list bounds.  Only VFS update requests
	 * disallow -1 (all updates).
	 * 
	 * @return True if the specified update index is valid.
	 */
	private boolean isValidUpdate(int process, int updateIndex)
	{
		boolean valid = false;
		// if available
		if (this.exchange != null)
		{
			int updateCount = this.getUpdateCount();
			// -1 selects every update for all processes except VFS updating, which needs one
			// specific update.
			if(process != UPDATE_PROCESS_REQUEST_VFS_UPDATING)
				valid = updateIndex >= -1 && updateIndex < updateCount;
			else
				valid = updateIndex >= 0 && updateIndex < updateCount;
		}
		return valid;
	}

 	/**
	 * Verifies that the playlist index is within the update's playlist count.
	 */
	private boolean isValidPlaylist(int updateIndex, int playlistIndex)
	{
		boolean valid = false;
		if (this.exchange != null)
		{
			int playlistCount = 0;
			String value = this.exchange.getProperty("rcdb.vfs.update." +
					updateIndex + ".pplcount");
			if (value != null)
				playlistCount = Integer.parseInt(value);
			// A missing pplcount means no playlists, so every playlist index is refused.
			valid = playlistIndex >= 0 && playlistIndex < playlistCount;
		}
		return valid;
	}

 	/**
	 * Verifies that the clip index is within the playlist's clip count.
	 */
	private boolean isValidClip(int updateIndex, int playlistIndex, int clipIndex)
	{
		boolean valid = false;
		if (this.exchange != null)
		{
			int clipCount = this.getClipCount(updateIndex, playlistIndex);
			valid = clipIndex >= 0 && clipIndex < clipCount;
		}
		return valid;
	}

    /**
     * Verifies that the player is capable of supporting VFS and that local
     * storage is present.  If not, the error is raised and returned.
     * 
     * @return ERROR_NONE if storage is available.
     */
    private int checkStorage()
    {
        int error = ERROR_NONE;
        String errorMessage = null;
        String storageProp;
        storageProp = System.getProperty("bluray.localstorage.level");
        // An absent value or "-1" means the player has no VFS support, and "0" means no storage
        // device. Any other value is accepted.
        if (storageProp != null && !storageProp.equals("-1"))
        {
            if (storageProp.equals("0"))
            {
                error = ERROR_NO_MEDIA;
                errorMessage = "No local storage device is present.";
            }
            else
            {
                Debug.log(CLASS_NAME, 4, "Player supports VFS.");
            }
        }
        else
        {
            error = ERROR_NOT_SUPPORTED;
            errorMessage = "Player does not support VFS.";
        }
        if (error != ERROR_NONE)
            raiseError(error, errorMessage);
        return error;
    }

    /**
	 * This method starts a progressive playlist process on the worker thread,
     * if no other process is starting, running or paused.
     * 
     * @return True if a background thread could be started.
     */
    private synchronized boolean startPlaylistTransfer(int process,
            int updateIndex, int playlistIndex, int clipStart, int clipCount,
            boolean active)
    {
        boolean success = false;
        boolean okay = false;
        int error;
        // Only STARTING, RUNNING and PAUSED block a new request. DONE, ERROR and CANCELLED all
        // allow one.
        if (this.state == UPDATE_STATE_STARTING ||
                this.state == UPDATE_STATE_RUNNING ||
                this.state == UPDATE_STATE_PAUSED)
        {
            // disallow an operation to start over the top of this one
        }
        else
        {
            // set properties for running
            this.process = process;
            this.updateIndex = updateIndex;
            this.playlistIndex = playlistIndex;
            this.clipStart = clipStart;
            this.clipCount = clipCount;
            this.requireActive = active;

            // reset flags
            this.paused = false;
            this.aborted = false;

            // verify a valid update has been selected
            if (this.isValidUpdate(this.process, updateIndex))
            {
                // verify valid playlist and clip
                if (this.isValidPlaylist(updateIndex, playlistIndex) &&
                        this.isValidClip(updateIndex, playlistIndex, clipStart))
                {
                    okay = true;
                    error = this.checkStorage();
                    // if storage is available
                    if (error == ERROR_NONE)
                    {
                        // create the worker thread to be used and start
                        this.worker = new Thread(this, "UpdateWorker-" +
                                workerCount++);
                        this.setState(UPDATE_STATE_STARTING, ERROR_NONE);

                        // start worker and return
                        this.worker.start();
                        success = true;
                    }
                    else
                    {
                        this.setState(UPDATE_STATE_ERROR, error);
                    }
                }
            }
            // okay stays false only for a bad update, playlist or clip index. A storage failure
            // has already set ERROR with its own code.
            if (!okay)
            {
                this.raiseError(ERROR_BAD_ARGUMENT, null);
                // setState fires only on a change. Repeated refused requests therefore report
                // ERROR once, until some other state is entered.
                this.setState(UPDATE_STATE_ERROR, ERROR_BAD_ARGUMENT);
            }
        }
        return success;
    }

    /**
     * This method starts an update process on the worker thread, if no other
     * process is starting, running or paused.
     * 
     * @param process The process to perform on a update.
     * @param updateIndex The update index, or -1 for all updates.
     * 
     * @return True if a background thread could be started.
     */
    private synchronized boolean startProcess(int process, int updateIndex)
    {
        boolean success = false;
        // The same guard as in startPlaylistTransfer. The fields below are overwritten even when
        // the index then fails validation.
        int error;
        if (this.state == UPDATE_STATE_STARTING ||
                this.state == UPDATE_STATE_RUNNING ||
                this.state == UPDATE_STATE_PAUSED)
        {
            // disallow an operation to start over the top of this one
        }
        else
        {
            // set properties for running
            this.process = process;
            this.updateIndex = updateIndex;

            // reset flags
            this.paused = false;
            this.aborted = false;

            // verify a valid update has been selected
            if (this.isValidUpdate(process, updateIndex))
            {
                error = this.checkStorage();
                // if storage is available
                if (error == ERROR_NONE)
                {
                    // create the worker thread to be used and start
                    this.worker = new Thread(this, "UpdateWorker-" +
                            workerCount++);
                    if (updateIndex != -1)
                    {
                        this.setState(UPDATE_STATE_STARTING, ERROR_NONE);
                    }
                    else
                    {
                        // report the first update while starting
                        this.updateIndex = 0;
                        // The STARTING event reports this.updateIndex. For an all-updates request
                        // the field is set to 0 only while that event fires, then set back to -1,
                        // which runUpdateProcess reads to loop over every update.
                        this.setState(UPDATE_STATE_STARTING, ERROR_NONE);
                        this.updateIndex = updateIndex;
                    }

                    // start worker and return
                    this.worker.start();
                    success = true;
                }
                else
                {
                    this.setState(UPDATE_STATE_ERROR, error);
                }
            }
            else
            {
                this.raiseError(ERROR_BAD_ARGUMENT, null);
                this.setState(UPDATE_STATE_ERROR, ERROR_BAD_ARGUMENT);
            }
        }
        return success;
    }

    /**
	 * This method allows the updater to set a new state, when necessary.
     * 
     * @param state One of the <code>UPDATE_STATE_*</code> constants representing
     *            the current status of the updater.
     * @param error The error code to report with the change.
     */
    private void setState(int state, int error)
    {
        // Events fire only on an actual change. Setting the current state again stays silent.
        if (this.state != state)
        {
            int oldState = this.state;
            this.state = state;
            // Events carry the process and update index current at the moment of the change.
            // Listeners run on the thread that changes the state: the caller's thread for STARTING
            // and refused requests, the worker for the rest.
            fireStateChanged(this.process, this.updateIndex, oldState, state,
                    error);
        }
    }

    /**
	 * Attempts to create, validate and then notify state change listeners.
     */
    private void fireStateChanged(int process, int updateIndex,
            int oldState, int newState, int error)
    {
        Object[] listeners;
        UpdateStateChangeEvent event;
		// if we have listeners
		if (this.stateListeners.size() > 0)
		{
			event = new UpdateStateChangeEvent(this, process, updateIndex,
					oldState, newState, error);
			// copy list
			if(this.stateListeners != null)
			{
				synchronized (this.stateListeners)
				{
					// Listeners are copied under the list's lock and called outside it, so a
					// listener may add or remove listeners while being notified.
					listeners = this.stateListeners.toArray();
				}
				// fire to listeners
				for (int i = 0; i < listeners.length; i++)
				{
					if(listeners[i] != null)
						((UpdateStateChangeListener)listeners[i]).updateStateChanged(event);
				}
			}
		}
	}

    /**
     * This method copies a local file to a new temporary file in the same
     * directory and returns the temporary file's path.
     * 
     * @param srcPath Path of the local file to copy.
     * 
     * @return The path to the temporary file, or null on failure.
     */
    private String createTempFile(String srcPath)
    {
        File tempFile;
        File srcFile;
        File parentDir;
        String tempFilePath;
        String tempFileName;
        DecimalFormat format;
        long seed;
        long value;
        tempFilePath = null;
        if (srcPath != null)
        {
            try
            {
                // The source must be an existing file inside an existing directory. Otherwise null
                // is returned.
                srcFile = new File(srcPath);
                // verify the source file path exists and is a file
                if (srcFile.isFile())
                {
                    parentDir = srcFile.getParentFile();

                    // verify the parent directory exists
                    if (parentDir != null && parentDir.isDirectory())
                    {
                        // seed current time
                        seed = System.currentTimeMillis() % 100000L;

                        // track attempts at various seeds
                        value = 0;
                        // Names start at the current time modulo 100000 and count up, with at most
                        // 100 tries. Example: in a locale using '.' as its decimal separator, a
                        // time ending in 12345 ms gives tmp12345.tmp first, then tmp12346.tmp.
                        do
                        {
                            // create format
                            format = new DecimalFormat("tmp00000.tmp;tmp00000.tmp");
                            format.setDecimalSeparatorAlwaysShown(true);

                            // get seed value
                            tempFileName = format.format(seed + value++);

                            // if a file with this name does not exist
                            tempFile = new File(parentDir, tempFileName);
                        }
                        while (tempFile.exists() && value < 100);
                        tempFile.createNewFile();

                        // if temp file was created and successfully copy to it,
                        // then return it.
                        if (tempFile.isFile() && tempFile.canWrite() &&
                                copyLocalFile(srcFile, tempFile, false, -1) == ERROR_NONE)
                        {
                            // get path and return
                            tempFilePath = tempFile.getPath();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Debug.printStackTrace(e);
            }
        }
        // The copy is made without status events or a size check. Any failure, including an
        // exception, returns null.
        return tempFilePath;
    }

    /**
     * This method validates all files in the list in the file system.
     * 
     * @param files The list of files to verify.
     * 
     * @return True if all files exist and the process was not aborted.
     */
    private boolean allFilesExist(UpdateFile[] files)
    {
        boolean allExist = true;
        File file;
        // Entries with no local path are skipped and count as existing. An abort makes the result
        // false, even one that comes after the last file.
        for (int i = 0; allExist && i < files.length && !this.aborted; i++)
        {
            if (files[i].localPath != null)
            {
                file = new File(files[i].localPath);
                allExist = file.exists() && file.isFile();
            }
        }
        if (this.aborted || !allExist)
        {
            allExist = false;
        }
        return allExist;
    }

    /**
	 * Disables the specified clip at the VFS level.
     * 
     * @return The result of the operation.
     */
    private int disableClipInternal(int updateIndex, int playlistIndex, int clipIndex,
            boolean raiseError)
    {
        int error = ERROR_NONE;
        VFSManager vfs;
        String absolutePath = null;
        vfs = VFSManager.getInstance();
        if (vfs != null)
        {
            String orgId = this.getGrantorOrgId(updateIndex);
			if (!this.isCredentialCapable(updateIndex, orgId))
				orgId = null;
			absolutePath = this.buildClipPath(updateIndex, playlistIndex,
					clipIndex, orgId);
			if (absolutePath != null)
			{
				try
				{
					// disable the file from the VFS level
					if (!vfs.disableClip(absolutePath))
					{
						error = ERROR_CLIP_NOT_DISABLED;
						if(raiseError)
						{
							this.raiseError(error, "Unable to disable clip " +
									"(playlist=" + String.valueOf(playlistIndex) +
									", clip=" + String.valueOf(clipIndex) + ")");
						}
					}
				}
				// catch basic error handle
				catch (SecurityException se)
				{
					error = ERROR_ACCESS_DENIED;
					this.raiseError(error, se.toString());
					Debug.printStackTrace(se);
				}
				catch (Exception e)
				{
					error = ERROR_INTERNAL;
					this.raiseError(error, e.toString());
					Debug.printStackTrace(e);
				}
			}
			else
			{
				error = ERROR_BAD_ARGUMENT;
			}
		}
		else
		{
            error = ERROR_INTERNAL;
            this.raiseError(error, "Unable to acquire VFS Manager.");
        }
        return error;
    }

    /**
	 * Enables the specified clip at the VFS level.
     * 
     * @return The result of the operation.
     */
    private int enableClipInternal(int updateIndex, int playlistIndex, int clipIndex)
    {
        int error = ERROR_NONE;
        VFSManager vfs;
        String filePath;
        vfs = VFSManager.getInstance();
        if (vfs != null)
        {
            String orgId = this.getGrantorOrgId(updateIndex);
			if (!this.isCredentialCapable(updateIndex, orgId))
				orgId = null;
			filePath = this.buildClipPath(updateIndex, playlistIndex,
					clipIndex, orgId);
			try
			{
				// enable the file at the VFS level
				if (!vfs.enableClip(filePath))
				{
					error = ERROR_CLIP_NOT_ENABLED;
					this.raiseError(error, "Unable to enable clip " +
							"(playlist=" + String.valueOf(playlistIndex) +
							", clip=" + String.valueOf(clipIndex) + ")");
				}
			}
			// catch basic error handle
			catch (SecurityException se)
			{
				error = ERROR_ACCESS_DENIED;
				this.raiseError(error, se.toString());
				Debug.printStackTrace(se);
			}
			catch (Exception e)
			{
				error = ERROR_INTERNAL;
				this.raiseError(error, e.toString());
				Debug.printStackTrace(e);
			}
		}
		else
		{
            error = ERROR_INTERNAL;
            this.raiseError(error, "Unable to acquire VFS Manager.");
        }
        return error;
    }

    /**
     * This method returns true if two files have identical contents.
     * 
     * @param filePathA File path A to compare contents against file path B.
     * @param filePathB File path B to compare contents against file path A.
     * 
     * @return True if both files exist and have exactly identical contents.
     */
    private boolean filesEqual(String filePathA, String filePathB)
    {
        byte[] bufA = new byte[FS_BUFFER_SIZE];
        byte[] bufB = new byte[FS_BUFFER_SIZE];
        int readBytes = 0; // number of bytes read
        RandomAccessFile fileHandleA = null; // file a read handle
        RandomAccessFile fileHandleB = null; // file b read handle
        long sizeA; // size of file a
        long sizeB; // size of file b
        boolean same = true; // track if file contents are equal
        boolean match = false;
        if (filePathA != null && filePathB != null)
        {
            try
            {
                // open both files for read
                fileHandleA = new RandomAccessFile(filePathA, "r");
                fileHandleB = new RandomAccessFile(filePathB, "r");

                // compare both file contents on block by block basis - if any
                // difference, flag as different and stop
                sizeA = fileHandleA.length();
                // Files of different lengths are reported unequal without reading either of them.
                // An abort during the comparison also gives false.
                sizeB = fileHandleB.length();

                // compare sizes of files
                if (sizeA == sizeB)
                {
                    same = true;

                    // fill memory with 0's, so there is no garbage
                    Arrays.fill(bufA, (byte)0);
                    Arrays.fill(bufB, (byte)0);
                    for (;;)
                    {
                        // read a block of file A
                        readBytes = fileHandleA.read(bufA);
                        if (readBytes > 0)
                        {
                            // read corresponding block for file B and compare
                            fileHandleB.readFully(bufB, 0,
                                    readBytes);

                            // compare contents of the buffers
                            same = Arrays.equals(bufA, bufB);
                        }

                        // stop at end of file A, on a difference or on abort
                        if (readBytes > 0 && same && !this.aborted)
                            continue;
                        else
                            break;
                    }

                    // if equal
                    match = same && !this.aborted;
                }
            }
            // catch basic error handle
            catch (SecurityException se)
            {
                raiseError(ERROR_ACCESS_DENIED, se.toString());
                Debug.printStackTrace(se);
                match = false;
            }
            catch (Exception e)
            {
                raiseError(ERROR_INTERNAL, e.toString());
                Debug.printStackTrace(e);
                match = false;
            }
            finally
            {
                // finished with file a
                if (fileHandleA != null)
                {
                    try
                    {
                        fileHandleA.close();
                    }
                    catch (Exception e2)
                    {
                        // do nothing
                    }
                }

                // finished with file b
                if (fileHandleB != null)
                {
                    try
                    {
                        fileHandleB.close();
                    }
                    catch (Exception e2)
                    {
                        // do nothing
                    }
                }
            }
        }
        return match;
    }

    /**
	 * This method builds the local path of a progressive playlist clip.
     * 
     * @param orgId The organization id replacing the user id in the path when
     *            the clip uses credentials, or null.
     * 
     * @return The clip path, or null if the clip target is not defined.
     */
    private String buildClipPath(int updateIndex, int playlistIndex,
            int clipIndex, String orgId)
	 	{
        String clipPath = null;
        // The root is the binding-unit path only when the update's shared property equals "true".
        // Otherwise it is the disc root.
        String root = this.getRootForScope("true".equals(this.getProperty(
                "rcdb.vfs.update." + updateIndex + ".shared")));
        String directory = this.getProperty("rcdb.vfs.update." + updateIndex +
                ".directory");
        String version = this.getProperty("rcdb.vfs.update." + updateIndex +
                ".version");

			if (orgId != null)
			{
			    String use = this.getProperty("rcdb.vfs.update." + updateIndex +
                        ".ppl." + playlistIndex + ".clip." + clipIndex +
							".credential.use");
				if ("true".equalsIgnoreCase(use))
				{
					// Clips flagged for credential use are placed under the organization's tree by
					// replacing the last occurrence of the user id in the root. Example: with user
					// id u1 and org id o1, the root R/u1/D becomes R/o1/D.
					root = replaceLast(root, this.userId, orgId);
				}
			}

			String clipFile = this.getProperty("rcdb.vfs.update." + updateIndex +
                    ".ppl." + playlistIndex + ".clip." + clipIndex + ".target");
			if (clipFile != null)
			{
				// The clip path is root/updates/directory/version/target. It is always joined with
				// '/' and converted to the local separator by normalizePath.
				clipPath = root + "/" + "updates" + "/" + directory +
						"/" + version + "/" +
						clipFile;
				clipPath = this.normalizePath(clipPath);
			}
			else
			{
				this.raiseError(ERROR_BAD_ARGUMENT, "Clip target entry " +
						Debug.quote("rcdb.vfs.update." + updateIndex +
								".ppl." + playlistIndex + ".clip." + clipIndex +
								".target") + "does not exist.");
			}
		return clipPath;
	}

    /**
	 * Returns the current disc's id, or "0" if the disc has no id.  Null is
     * returned if there is no current disc.
     */
    private static String getDiscId()
    {
        String discId = null;
        DiscManager discManager = DiscManager.getDiscManager();
        if (discManager != null)
        {
            Disc disc = discManager.getCurrentDisc();
            if (disc != null)
            {
				discId = disc.getId();
				// A disc with a null or empty id maps to the directory name "0".
				if (discId == null || discId.length() == 0)
					discId = "0";
            }
        }
        return discId;
    }

    /**
	 * This method returns the file separator character to be used.
     * 
     * @return The character to separate path elements when creating local file
     *         system paths.
     */
    private static char getFileSeparator()
    {
        // Only the first character of file.separator is used.
        return System.getProperty("file.separator").charAt(0);
    }

    /**
	 * This method maps a path starting with '/' to a local path under the VFS
     * root.  Other paths are returned unchanged.
     * 
     * @param virtualPath The path as retrieved from the update's properties.
     * 
     * @return The resolved path.
     */
    private String resolveVfsPath(String virtualPath)
    {
        char fileSep;
        String vfsRoot;
        String resolvedPath = virtualPath;
        // Only paths starting with '/' name files under the VFS root. Anything else, such as a
        // URL, is returned unchanged and is later downloaded rather than copied.
        if (virtualPath.startsWith("/"))
        {
            fileSep = getFileSeparator();
            if (fileSep != '/')
                virtualPath = virtualPath.replace('/', fileSep);
            vfsRoot = System.getProperty("bluray.vfs.root");
            resolvedPath = vfsRoot + fileSep + virtualPath;
        }
        return resolvedPath;
    }

    /**
	 * This method resolves '.' and '..' parts of a '/' separated path and
     * converts it to use the local file separator.
     */
    private String normalizePath(String filePath)
    {
        String normalizedPath = null;
        char sep; // file separator character
        if (filePath != null)
        {
            sep = getFileSeparator();
            // Only paths containing "../" are rebuilt. In them "." parts are dropped, each ".."
            // removes the part before it, and the result always starts with a separator. Example:
            // a/b/../c becomes /a/c when the separator is '/'. Other paths only have '/' swapped
            // for the local separator.
            if (filePath.indexOf("../") >= 0)
            {
                String part;
                ArrayList parts = new ArrayList();
                StringTokenizer st = new StringTokenizer(filePath, "/");
                while (st.hasMoreTokens())
                {
                    part = st.nextToken();
                    if ("..".equals(part))
                    {
                        int size = parts.size();
                        // A ".." with nothing left to remove is logged and ignored, so the result
                        // never climbs above its first part.
                        if (size > 0)
                            parts.remove(size - 1);
                        else
                            Debug.log(CLASS_NAME, 16,
                                    "Too many '../' in target file path: " +
                                            Debug.quote(filePath));
                    }
                    else if (!".".equals(part))
                    {
                        parts.add(part);
                    }
                }
                StringBuffer buf = new StringBuffer(filePath.length());
                for (Iterator i = parts.iterator(); i != null && i.hasNext();)
                {
                    part = (String)i.next();
                    buf.append(sep);
                    buf.append(part);
                }
                normalizedPath = buf.toString();
            }
            else
            {
                if (sep != '/')
                    normalizedPath = filePath.replace('/', sep);
                else
                    normalizedPath = filePath;
            }
        }
        return normalizedPath;
    }

    /**
	 * This method checks that all files of the current progressive playlist
     * are present.
     * 
     * @return "not_present", "present" or "incomplete".
     */
    private String getPlaylistStatus()
    {
        String status = null;
        File versionRoot;
        versionRoot = new File(this.sharedVersionDir);
        // if version root does not exist
        if (!versionRoot.exists() || !versionRoot.isDirectory())
        {
            // The playlist status depends only on the shared version directory and the clip files.
            // An abort during the check gives "incomplete".
            status = "not_present";
        }
        // if partially exists
        else
        {
			if (this.allFilesExist(this.files))
			{
				status = "present";
			}
			else
			{
				status = "incomplete";
			}
		}
		Debug.log(CLASS_NAME, 2, "Playlist status is: " +
				status.toUpperCase());
		return status;
    }

    /**
	 * This method downloads all files of the given update, followed by its
     * manifest and signature files, if there is sufficient free space.
     * 
     * @param updateIndex The index of the update to download files for.
     * 
     * @return The result of the operation.
     */
    private int verifyStorageAndDownload(int updateIndex)
    {
        String status = null;
        int error = ERROR_NONE;

        if (this.exchange != null)
        {
            // This state comes from the files on disk and the signature comparison, not from the
            // status property.
            status = this.getPlaylistState();

            // if not aborted
            if (!this.aborted)
            {
                // skip updates that are already active, pending or present
                if (!status.equals("active") &&
                        !status.equals("pending") &&
                        !status.equals("present"))
                {
                    // verify storage space as our first check point
                    long ucs = this.updateSize;
                    // updateSize is -1 when the update's size is unknown, and -1 always fits.
                    // Without a StorageManager the free space stays 0, so only updates of unknown
                    // or zero size go ahead. Example: a size of 5000 with 4000 bytes free gives
                    // ERROR_SPACE_EXCEEDED.
                    long uss = 0;
                    StorageManager storageManager = StorageManager.getInstance();
                    if (storageManager != null)
                    {
                        DataAreaInfo info = storageManager.getBindingunitDataAreaInfo();
                        uss = info.getFreeSpace();
                    }

                    // if there is sufficient space
                    if (ucs <= uss)
                    {
                        // download the update files
                        for (int i = 0; i < this.files.length && error == ERROR_NONE; i++)
                        {
                            // process file
                            this.status.fileNumber = i;
                            // fetchFile keeps files already present, so a repeated download
                            // carries on from the first missing file. A file that failed partway
                            // was deleted and is fetched again in full.
                            error = this.fetchFile(this.files[i], false, true);
                            this.fireStatusChanged(this.status);
                        }

                        // process manifest/signature file
                        if (error == ERROR_NONE && this.manifest.localPath != null)
                        {
                            // download manifest file
                            this.status.fileNumber++;
                            // File numbers continue after the update files. With 3 files they are
                            // 0, 1 and 2, the manifest is 3 and the signature 4. The signature is
                            // fetched only after the manifest succeeded.
                            error = this.fetchFile(this.manifest, false, true);
                            this.fireStatusChanged(this.status);
                            if (error == ERROR_NONE && this.signature.localPath != null)
                            {
                                // download the signature file
                                this.status.fileNumber++;
                                error = this.fetchFile(this.signature, false, true);
                                this.fireStatusChanged(this.status);
                            }
                        }

                        // report overall status
                        if (error == ERROR_NONE)
                        {
                            status = "present";
                        }
                        else
                        {
                            status = "incomplete";
                        }
                    }
                    else
                    {
                        error = ERROR_SPACE_EXCEEDED;
                        this.raiseError(error,
                                "Insufficient storage space available for update.");
                    }
                }
            }

            // caught abort override
            else
            {
                error = ERROR_CANCELLED;
            }
            // The status property is written even on abort, using the state read at the start. A
            // skipped active or present update keeps its state.
            this.exchange.setProperty("rcdb.vfs.update." + updateIndex + ".status",
                    status);
        }

        // there was an internal error
        else
        {
            error = ERROR_INTERNAL;
            this.raiseError(error, "Exchange not present.");
        }
        return error;
    }

    /**
	 * This method sets the status property of the given update, unless the
     * update is pending and its files are present.
     * 
     * @return The result of the operation.
     */
    private int refreshUpdateStatus(int updateIndex)
    {
        int error = ERROR_NONE;
        if (this.exchange != null)
        {
            String status = this.getPlaylistState();
            String propertyName = "rcdb.vfs.update." + updateIndex + ".status";
            // getPlaylistState never returns "pending". So a pending mark is kept while the
            // update's files are still present, and replaced by the disk state in every other
            // case.
            if (!"pending".equals(this.exchange.getProperty(propertyName)) ||
                    !"present".equals(status))
            {
                this.exchange.setProperty(propertyName, status);
            }
            // The state is recorded before the abort is checked, so a cancelled check still stores
            // the state it saw.
            if (this.aborted)
                error = ERROR_CANCELLED;
        }
        else
        {
            error = ERROR_INTERNAL;
            this.raiseError(error, "Exchange not present.");
        }
        return error;
    }

    /**
	 * This method downloads the given update, copies its manifest and
     * signature files to the user directory and requests VFS updating with
     * them.  On success the update is marked pending.
     * 
     * @return The result of the operation.
     */
    private int prepareVfsUpdating(int updateIndex)
    {
        int error = this.verifyStorageAndDownload(updateIndex);
        // The update is downloaded first. VFS updating is requested only if the update defines a
        // manifest. The user directory copies are then always replaced, so they match the version
        // just stored.
        if (error == ERROR_NONE && this.localManifest.localPath != null)
        {
            // make local copies
            error = this.fetchFile(this.localManifest, true, false);
            if (error == ERROR_NONE)
                error = this.fetchFile(this.localSignature, true, false);
            if (error == ERROR_NONE)
            {
                Debug.log(CLASS_NAME, 4, "Requesting VFS update.");
                error = this.requestVfsUpdating(this.localManifest.localPath,
                        this.localSignature.localPath, this.shared);
                if (error == ERROR_NONE)
                {
                    // requestVfsUpdating has already turned every pending update into present.
                    // After this line, exactly one update, this one, is marked pending.
                    this.exchange.setProperty("rcdb.vfs.update." +
                            updateIndex + ".status", "pending");
                }
            }
        }
        return error;
    }

    /**
	 * This method disables the clips of the current progressive playlist and
     * removes their files, then sets the playlist's status property.
     * 
     * @return The result of the operation.
     */
    private int removePlaylistFiles(int updateIndex, int playlistIndex)
    {
        int error = ERROR_NONE;
        if (this.exchange != null)
        {
            String status = this.getPlaylistStatus();
            if (!"not_present".equals(status))
            {
                // Disabling a clip may fail without an error being raised. Deletion goes on
                // regardless and stops only at the first file that cannot be deleted.
                for (int i = 0; i < this.files.length && error == ERROR_NONE; i++)
                {
                    this.disableClipInternal(updateIndex, playlistIndex, i, false);
                    error = this.deleteFile(this.files[i]);
                }
                // The status is read again after deletion. The version directory is not removed
                // here, so after the clip files are deleted the status becomes "incomplete", not
                // "not_present".
                status = this.getPlaylistStatus();
            }
            // The status property is written even when nothing was present to remove.
            this.exchange.setProperty("rcdb.vfs.update." + updateIndex +
                    ".ppl." + playlistIndex + ".status", status);
        }
        else
        {
            error = ERROR_INTERNAL;
            this.raiseError(error, "Exchange not present.");
        }
        return error;
    }

    /**
	 * This method removes all files and directories involved with an update
     * version.
     * 
     * @return The result of the operation.
     */
    private int removeUpdateFiles(int updateIndex)
    {
        int error = ERROR_NONE;
        String status;
        if (this.exchange != null)
        {
            // An update whose signature matches the disc root's signature file reports "active".
            // It is refused, and its status property is rewritten unchanged.
            status = this.getPlaylistState();

            // verify that the update is not active or pending
            if (status.equals("active") ||
                    status.equals("pending"))
            {
                error = ERROR_BAD_ARGUMENT;
                this.raiseError(error, "Update is ACTIVE or PENDING and may not be removed.");
            }
            else
            {
                if (!status.equals("not_present"))
                {
                    // remove update version manifest file
                    error = this.deleteFile(this.manifest);
                    // The manifest is removed first. If that fails, nothing else is touched and
                    // its error is returned.
                    if (error == ERROR_NONE)
                    {
                        // remove the signature and update files; the directory
                        // removal below reports any failure
                        int fileError = this.deleteFile(this.signature);
                        for (int i = 0; i < this.files.length && fileError == ERROR_NONE; i++)
                        {
                            fileError = this.deleteFile(this.files[i]);
                        }

                        // remove version directory
                        error = this.deleteDirectory(this.sharedVersionDir);
                        // The parent directories can only be removed once empty, so those still
                        // holding other updates remain. Their results are ignored.
                        this.deleteDirectory(this.sharedUpdateDir);
                        this.deleteDirectory(this.sharedUpdatesDir);
                        // For shared updates the manifest and signature sit in the version
                        // directory under the disc root, while the other files sit under the
                        // binding-unit root. Both trees are then removed.
                        if (!this.localVersionDir.equals(this.sharedVersionDir))
                        {
                            this.deleteDirectory(this.localVersionDir);
                            this.deleteDirectory(this.localUpdateDir);
                            this.deleteDirectory(this.localUpdatesDir);
                        }
                    }

                    // report status
                    status = this.getPlaylistState();
                }
            }
            this.exchange.setProperty("rcdb.vfs.update." + updateIndex + ".status",
                    status);
        }
        else
        {
            error = ERROR_INTERNAL;
            this.raiseError(error, "Exchange not present.");
        }
        return error;
    }

    /**
     * This method prepares the directories, clip entries, manifest and
     * signature of a progressive playlist.
     * 
     * @return The result of the operation.
     */
    private int prepareUpdate(int updateIndex, int playlistIndex)
    {
        int error = ERROR_NONE;
        String userId;
        try
        {
            // the update's designated directory
            String directory;

            // the update's sub-directory for the version defined
            String version;

            // the disc root
            String localRoot;

            // the root selected by the shared flag
            String sharedRoot;

            // the user directory
            String userDirectory;

            // the shared flag
            boolean shared;
            char fileSep = getFileSeparator();

            // get shared flag
            shared = this.isShared(updateIndex);

            // define commonly used root paths
            sharedRoot = this.getRootForScope(shared);
            // localRoot is always the disc root. For non-shared updates both directory trees are
            // the same.
            localRoot = this.getRootForScope(false);
            // The user directory comes from the rcdb.user.current.id property, not from the userId
            // field used in the binding-unit path.
            userId = this.getProperty("rcdb.user.current.id");
            userDirectory = this.getUserDirectory(userId);

            // define update sub-directory id and path
            directory = this.getProperty("rcdb.vfs.update." + updateIndex +
                    ".directory");
            version = this.getProperty("rcdb.vfs.update." + updateIndex +
                    ".version");

            // define shared path
            this.sharedUpdatesDir = sharedRoot + fileSep + "updates";
            this.sharedUpdateDir = this.sharedUpdatesDir + fileSep + directory;
            this.sharedVersionDir = this.sharedUpdateDir + fileSep + version;

            // define local path
            if (shared)
            {
                // For shared updates the manifest and signature go under the disc root, while the
                // other files go under the binding-unit root.
                this.localUpdatesDir = localRoot + fileSep + "updates";
                this.localUpdateDir = this.localUpdatesDir + fileSep + directory;
                this.localVersionDir = this.localUpdateDir + fileSep + version;
            }
            else
            {
                this.localUpdatesDir = this.sharedUpdatesDir;
                this.localUpdateDir = this.sharedUpdateDir;
                this.localVersionDir = this.sharedVersionDir;
            }

			// do credential support checks if enabled
			if (this.hasGrantorOrg(updateIndex))
			{
				this.credentialOrg = this.getGrantorOrgId(updateIndex);

				// if capable
				if (this.credentialOrg != null)
					this.credentialCapable = this.isCredentialCapable(
							updateIndex, this.credentialOrg);
				else
					error = ERROR_INTERNAL_UPDATE_SYSTEM;
			}

			if (error == ERROR_NONE)
			{
				// Clip entries are built before the manifest and signature. A bad clip stops the
				// preparation before either is looked at.
				error = this.fetchClipFiles(updateIndex, playlistIndex);
				if (error == ERROR_NONE)
				{
					// create manifest entry
					boolean hasManifest = this.setupManifest(updateIndex,
							this.localVersionDir, userDirectory);

					// create signature entry
					boolean hasSignature = this.setupSignature(updateIndex,
							this.localVersionDir, userDirectory);

					// validate entries
					if (!hasManifest || !hasSignature)
					{
						// Unlike prepareUpdateSize, which also accepts neither, a playlist must
						// define both a manifest and a signature.
						error = ERROR_INTERNAL_UPDATE_SYSTEM;
						this.raiseError(error, "Manifest and signature must " +
								"both be present: (update=" +
								String.valueOf(updateIndex) + ")");
					}
				}

			}
			if (error == ERROR_NONE)
			{
				// Playlists have no declared total size. -1 is reported as the total, and playlist
				// transfers never pass through the storage space check.
				this.updateSize = -1;
                this.resetProgress(files.length, this.updateSize);
            }
        }

        // caught basic error handle
        catch (SecurityException se)
        {
            error = ERROR_ACCESS_DENIED;
            raiseError(error, se.toString());
            Debug.printStackTrace(se);
        }
        catch (Exception e)
        {
            error = ERROR_INTERNAL;
            raiseError(error, e.toString());
            Debug.printStackTrace(e);
        }
        return error;
    }

    /**
	 * This method prepares the directories, file entries, manifest, signature
     * and size of an update.
     * 
     * @return The result of the operation.
     */
    private int prepareUpdateSize(int updateIndex)
    {
        int error = ERROR_NONE;
        String userId;
        try
        {
            // the update's designated directory
            String directory;

            // the update's sub-directory for the version defined
            String version;

            // the disc root
            String localRoot;

            // the root selected by the shared flag
            String sharedRoot;

            // the user directory
            String userDirectory;

            // the shared flag
            boolean shared;
            char fileSep = getFileSeparator();

            // get shared flag
            shared = this.isShared(updateIndex);

            // define commonly used root paths
            sharedRoot = this.getRootForScope(shared);
            localRoot = this.getRootForScope(false);
            userId = this.getProperty("rcdb.user.current.id");
            userDirectory = this.getUserDirectory(userId);

            // define update sub-directory id and path
            directory = this.getProperty("rcdb.vfs.update." + updateIndex +
                    ".directory");
            version = this.getProperty("rcdb.vfs.update." + updateIndex +
                    ".version");

            // define shared path
            this.sharedUpdatesDir = sharedRoot + fileSep + "updates";
            this.sharedUpdateDir = this.sharedUpdatesDir + fileSep + directory;
            this.sharedVersionDir = this.sharedUpdateDir + fileSep + version;

            // define local path
            if (shared)
            {
                this.localUpdatesDir = localRoot + fileSep + "updates";
                this.localUpdateDir = this.localUpdatesDir + fileSep + directory;
                this.localVersionDir = this.localUpdateDir + fileSep + version;
            }
            else
            {
                this.localUpdatesDir = this.sharedUpdatesDir;
                this.localUpdateDir = this.sharedUpdateDir;
                this.localVersionDir = this.sharedVersionDir;
            }

			// do credential support checks if enabled
			if (this.hasGrantorOrg(updateIndex))
			{
				this.credentialOrg = this.getGrantorOrgId(updateIndex);

				// if capable
				if (this.credentialOrg != null)
					this.credentialCapable = this.isCredentialCapable(
							updateIndex, this.credentialOrg);
				else
					error = ERROR_INTERNAL_UPDATE_SYSTEM;
			}

			// Update file targets are resolved against the shared version directory.
			if (error == ERROR_NONE)
			{
				// create the file entries of the update
				error = this.fetchFileEntries(updateIndex, this.sharedVersionDir);
				if (error == ERROR_NONE)
				{
					// create manifest entry
					boolean hasManifest = this.setupManifest(updateIndex,
							this.localVersionDir, userDirectory);

					// create signature entry
					boolean hasSignature = this.setupSignature(updateIndex,
							this.localVersionDir, userDirectory);

					// validate entries
					if (!(hasManifest == hasSignature))
					{
						// For a whole update the manifest and signature are optional, but they
						// must come together. prepareUpdate requires both for playlists.
						error = ERROR_INTERNAL_UPDATE_SYSTEM;
						this.raiseError(error, "If manifest or signature " +
								"are specified, the other must also be: " +
								"(update=" + String.valueOf(updateIndex) + ")");
					}
				}
			}
			if (error == ERROR_NONE)
			{
				try
				{
					String property = "rcdb.vfs.update." + updateIndex +
							".size";
					property = this.getProperty(property);
					// A missing or unparsable size becomes -1, which verifyStorageAndDownload
					// treats as fitting any free space.
					if (property != null)
						this.updateSize = Long.parseLong(property);
					else
						this.updateSize = -1;
				}
				catch (NumberFormatException nfe)
				{
					Debug.printStackTrace(nfe);
					this.updateSize = -1;
				}
                this.resetProgress(files.length, this.updateSize);
            }
        }

        // caught basic error handle
        catch (SecurityException se)
        {
            error = ERROR_ACCESS_DENIED;
            raiseError(error, se.toString());
            Debug.printStackTrace(se);
        }
        catch (Exception e)
        {
            error = ERROR_INTERNAL;
            raiseError(error, e.toString());
            Debug.printStackTrace(e);
        }
        return error;
    }

    /**
	 * This method transfers a range of clips of the current progressive
     * playlist.
     * 
     * @param updateIndex The update index to download files for.
     * @param playlistIndex The playlist index of the update.
     * @param start The index of the clip to begin transferring.
     * @param count The number of clips to transfer starting at the provided
     *            start index, or -1 for all remaining clips.
     * @param active True if the transferred clips are to be enabled.
     * 
     * @return The result of the operation.
     */
    private int transferClipsInternal(int updateIndex, int playlistIndex,
            int start, int count, boolean active)
    {
        int error = ERROR_NONE;
        String status;
        File versionRoot;
        String manifestFile;
        int end;

        if (this.exchange != null)
        {
            // if not aborted
            if (!this.aborted)
            {
                // verify that the update is active
                if (this.requireActive)
                {
                    boolean valid = false;
                    // A status property that already exists is trusted as it stands, and only
                    // "active" passes.
                    status = getProperty("rcdb.vfs.update." + this.updateIndex +
                            ".status");

                    // verify that it is active in the player
                    if (status == null)
                    {
                        // With no status property yet, activity is worked out from disk. The
                        // version directory, manifest and signature must exist, and the signature
                        // must equal the disc root's signature file. A match is stored as
                        // "active", so later transfers trust the property instead of checking
                        // again.
                        versionRoot = new File(this.sharedVersionDir);
                        if (versionRoot.exists() &&
                                versionRoot.isDirectory() &&
                                this.allFilesExist(new UpdateFile[] {
                                        this.manifest, this.signature }) &&
                                ((manifestFile = findManifestFile()) != null &&
                                filesEqual(this.signature.localPath, manifestFile)))
                        {
                            if (this.exchange != null)
                            {
                                this.exchange.setProperty("rcdb.vfs.update." +
                                        this.updateIndex + ".status",
                                        "active");
                            }
                            valid = true;
                        }
                    }

                    // verify that it is in the exchange as active
                    else
                    {
                        valid = "active".equals(status);
                    }

                    // stop here if not active
                    if (!valid)
                    {
						error = ERROR_BAD_ARGUMENT;
						this.raiseError(error, "Update must be ACTIVE to " +
								"transfer playlist.");
						// Returning here leaves the playlist's status property unwritten.
						return error;
					}
				}
				// track ending clip
				end = count == -1 ? this.files.length : start + count;
				// A count of -1 means every clip from start to the end of the playlist. Longer
				// ranges are cut at the clip count. Example: with 10 clips, start 8 and count 5
				// give an end of 13, cut to 10, so clips 8 and 9 are transferred.
				if (end > this.files.length)
				{
					end = this.files.length;
				}
				// process transfer from start to end
				for (int i = start; i < end && error == ERROR_NONE; i++)
				{
					// process file
					this.status.fileNumber = i;
					error = this.fetchFile(this.files[i], false, true);

					// if requested, enable the clip as well
					if (active && error == ERROR_NONE)
					{
						// A clip is enabled only once its file has been fetched. A failed enable
						// stops the transfer like a failed fetch.
						error = this.enableClipInternal(updateIndex, playlistIndex, i);
					}

					// fire event if no error
					if (error == ERROR_NONE)
					{
						// The ready event fires only for a clip that was fetched and, if
						// requested, enabled. The status event below fires for every clip
						// attempted.
						this.fireClipReady(updateIndex, playlistIndex, i, active);
					}
					// fire every time
					this.fireStatusChanged(this.status);
				}

				// report local status
				status = this.getPlaylistStatus();
				// The playlist status is written after the transfer even if a clip failed, and it
				// reflects what is on disk.
				this.exchange.setProperty("rcdb.vfs.update." +
						updateIndex + ".ppl." + playlistIndex +
						".status", status);
			}
			// caught abort override
			else
			{
				error = ERROR_CANCELLED;
			}
		}
		// there was an internal error
		else
		{
			error = ERROR_INTERNAL;
			this.raiseError(error, "Exchange not present.");
		}
		return error;
	}

    /**
     * This method runs the current update process for the selected update, or
     * for every update if the update index is -1.
     * 
     * @return The result of the operation.
     */
    private int runUpdateProcess()
    {
        int error = ERROR_NONE;
        int startIndex; // inclusive
        int endIndex; // inclusive
        int currentIndex;
        // -1 covers updates 0 to count - 1. With no updates the loop never runs, and the process
        // ends as DONE without entering RUNNING.
        if (this.updateIndex == -1)
        {
            startIndex = 0;
            endIndex = this.getUpdateCount() - 1;
        }
        else
        {
            startIndex = endIndex = this.updateIndex;
        }
        // The first failing update stops the loop, and later updates are left untouched.
        for (currentIndex = startIndex;
                currentIndex <= endIndex &&
                error == ERROR_NONE;
                currentIndex++)
        {
            // initialize properties for update
            this.updateIndex = currentIndex;
            // updateIndex is advanced so state events and getUpdateIndex report the update being
            // worked on, and it stays at the last one after the loop. prepareUpdateSize then sets
            // the paths, file entries, manifest and signature that every later step reads.
            error = this.prepareUpdateSize(currentIndex);
            // A pause requested during STARTING is taken here, before RUNNING is entered.
            if (error == ERROR_NONE)
            {
                // if paused, wait to resume
                if (this.paused)
                    error = waitIfPaused();
                // After the first update, setting RUNNING fires nothing, as that state is already
                // current.
                if (error == ERROR_NONE)
                {
                    // set state
                    this.setState(UPDATE_STATE_RUNNING, ERROR_NONE);

                    // perform requested action
                    switch (this.process)
                    {
                        case UPDATE_PROCESS_STATUS:
                            error = this.refreshUpdateStatus(currentIndex);
                            break;
                        case UPDATE_PROCESS_REQUEST_VFS_UPDATING:
                            error = this.prepareVfsUpdating(currentIndex);
                            break;
                        case UPDATE_PROCESS_REMOVE:
                            error = this.removeUpdateFiles(currentIndex);
                            break;
                        case UPDATE_PROCESS_DOWNLOAD:
                            error = this.verifyStorageAndDownload(currentIndex);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return error;
    }

    /**
     * This method runs the current progressive playlist process.
     * 
     * @return The result of the operation.
     */
    private int runPlaylistProcess()
    {
        // prepareUpdate builds the clip entries for this playlist. A failure there skips the pause
        // check and the requested process.
        int error = this.prepareUpdate(this.updateIndex, this.playlistIndex);
        if (error == ERROR_NONE)
        {
            // if paused, wait to resume
            if (this.paused)
                error = waitIfPaused();
            if (error == ERROR_NONE)
            {
                // set state
                this.setState(UPDATE_STATE_RUNNING, ERROR_NONE);

                // perform requested action
                switch (this.process)
                {
                    case UPDATE_PROCESS_PLAYLIST_STATUS:
                        error = this.updatePlaylistStatus(this.updateIndex,
                                this.playlistIndex);
                        break;
                    case UPDATE_PROCESS_PLAYLIST_REMOVE:
                        error = this.removePlaylistFiles(this.updateIndex,
                                this.playlistIndex);
                        break;
                    case UPDATE_PROCESS_PLAYLIST_TRANSFER:
                        error = this.transferClipsInternal(this.updateIndex,
                                this.playlistIndex, this.clipStart,
                                this.clipCount, this.requireActive);
                        break;
                    default:
                        break;
                }
            }
        }
        return error;
    }

    /**
     * This method sets the status property of the given progressive playlist.
     * 
     * @return The result of the operation.
     */
    private int updatePlaylistStatus(int updateIndex, int playlistIndex)
    {
        int error = ERROR_NONE;
        if (this.exchange != null)
        {
            String status = this.getPlaylistStatus();
            this.exchange.setProperty("rcdb.vfs.update." + updateIndex +
                    ".ppl." + playlistIndex + ".status", status);
            // As with updates, the state is stored before a cancel is reported.
            if (this.aborted)
                error = ERROR_CANCELLED;
        }
        else
        {
            error = ERROR_INTERNAL;
            this.raiseError(error, "Exchange not present.");
        }
        return error;
    }

    /**
     * This method deletes the directory at the given path, if it exists.
     * 
     * @param dirPath The full path to the directory to be deleted.
     * 
     * @return The result of the operation.
     */
    private int deleteDirectory(String dirPath)
    {
        int error = ERROR_NONE;
        // A missing directory is not an error. File.delete removes only empty directories, so a
        // directory that still has contents gives ERROR_DELETE_FAILED.
        if (dirPath != null)
        {
			if (!this.aborted)
			{
				// delete directory
				File dir = new File(dirPath);
				if (dir.isDirectory())
				{
					try
					{
						if (!dir.delete())
						{
							error = ERROR_DELETE_FAILED;
							raiseError(error, "Unable to delete directory: " + dirPath);
						}
                    }
                    catch (Throwable t)
                    {
                        error = ERROR_DELETE_FAILED;
                        raiseError(error, t.toString());
                        Debug.printStackTrace(t);
                    }
				}
			}
			else
			{
				error = ERROR_CANCELLED;
			}
		}
		else
		{
			error = ERROR_INTERNAL;
			this.raiseError(error, "No directory path given.");
		}
		return error;
	}

    /**
     * This method deletes the local file of the given file entry if it is
     * present.
     * 
     * @param file The update file entry to remove.
     * 
     * @return The result of the operation.
     */
    private int deleteFile(UpdateFile file)
    {
        int error = ERROR_NONE;
        File localFile;
        if (file != null)
        {
            if (!this.aborted)
            {
                // A missing local path or file is not an error. Only a failed delete is.
                if (file.localPath != null)
                {
                    localFile = new File(file.localPath);
                    if (localFile.isFile())
                    {
                        if (!localFile.delete())
                        {
                            error = ERROR_DELETE_FAILED;
                            raiseError(error, "Unable to remove file: " +
                                    file.localPath);
                        }
                    }
                }
            }
            else
            {
                error = ERROR_CANCELLED;
            }
        }
        else
        {
            error = ERROR_INTERNAL;
            this.raiseError(error, "File entry not specified.");
        }
        return error;
    }

    /**
     * This method requests VFS updating with temporary copies of the given
     * manifest and signature files, then resets pending updates to present.
     * 
     * @return The result of the operation.
     */
    private int requestVfsUpdating(String manifestPath, String signaturePath,
            boolean flag)
    {
        int error = ERROR_NONE;
        // The VFS receives temporary copies made beside the given files, not the files themselves.
        String tempManifest = this.createTempFile(manifestPath);
        String tempSignature = this.createTempFile(signaturePath);
        // Either both temporary copies were made, or both paths are null, as from
        // clearVfsUpdating, which asks the VFS to update with no manifest or signature. If only
        // one copy exists, the result is ERROR_COPY_FAILED.
        if (tempManifest != null && tempSignature != null ||
                manifestPath == null && signaturePath == null)
        {
            VFSManager vfs = VFSManager.getInstance();
            try
            {
                if (vfs != null)
                {
                    vfs.requestUpdating(tempManifest, tempSignature, flag);
                    // Pending updates become present only after the VFS accepted the request
                    // without throwing.
                    this.resetPendingStatus();
                }
                else
                {
                    error = ERROR_INTERNAL;
                    this.raiseError(error, "Unable to acquire VFS Manager.");
                }
            }
            catch (PreparingFailedException pfe)
            {
                error = ERROR_PREPARE_FAILED;
                this.raiseError(error, ((Throwable)pfe).toString());
                Debug.printStackTrace(pfe);
            }
            catch (SecurityException se)
            {
                error = ERROR_ACCESS_DENIED;
                this.raiseError(error, se.toString());
                Debug.printStackTrace(se);
            }
            catch (Exception e)
            {
                error = ERROR_INTERNAL;
                this.raiseError(error, e.toString());
                Debug.printStackTrace(e);
            }
        }
        else
        {
            error = ERROR_COPY_FAILED;
        }
        return error;
    }

    /**
     * This method sets the status of every pending update to present.
     */
    private void resetPendingStatus()
    {
        String value;
        if (this.exchange != null)
        {
            value = this.exchange.getProperty("rcdb.vfs.update.count");
            if (value != null)
            {
                int count = Integer.parseInt(value);
                for (int i = 0; i < count; i++)
                {
                    String propertyName = "rcdb.vfs.update." + i + ".status";
                    if ("pending".equals(this.exchange.getProperty(propertyName)))
                        this.exchange.setProperty(propertyName, "present");
                }
            }
        }
    }

    /**
	 * This method returns the binding-unit path if shared is true, otherwise
     * the disc root.
     */
    private String getRootForScope(boolean shared)
    {
        String path = null;
        if (shared)
        {
            path = getBindingUnitPath();
        }
        else
        {
            path = this.getDiscRoot();
        }
        return path;
    }

    /**
     * This method returns the lower-cased grantor organization id of the
     * given update, or null if it is not defined or invalid.
     */
    private String getGrantorOrgId(int updateIndex)
    {
        // verify update uses organization
        String orgId = null;
        String grantorId = this.getProperty("rcdb.vfs.update." + updateIndex +
                ".credential.org.id");
        if (grantorId != null)
		{
			// An organization id must be exactly 8 characters long and is lower-cased before use
			// in paths. Any other length raises ERROR_INTERNAL_UPDATE_SYSTEM and yields null.
			if (grantorId.length() == 8)
				orgId = grantorId.toLowerCase();
			else
				raiseError(ERROR_INTERNAL_UPDATE_SYSTEM, "Invalid grantor " +
						"organization ID: " + Debug.quote(grantorId));
		}
		return orgId;
	}

    /**
     * This method returns the user directory for the provided user.
     * 
     * @param userId The ID of the user to provide the directory for.
     * 
     * @return The path of the user directory under the disc root.
     */
    private String getUserDirectory(String userId)
    {
        String userLink = null;
        String userDir;
        char fileSep = getFileSeparator();
        String userDataRoot = this.getDiscRoot();
        // User ids longer than 8 characters get a dot after the eighth one, so abcdefghij becomes
        // abcdefgh.ij. A null user id throws here, and the calling prepare method reports that as
        // ERROR_INTERNAL.
        if (userId.length() > 8)
            userDir = userId.substring(0, 8) + "." + userId.substring(8);
        else
            userDir = userId;
        userLink = userDataRoot + fileSep + "users" + fileSep + userDir;
        return userLink;
    }

    /**
	 * This method returns the path of the disc's active manifest signature
     * file in the disc root.
     * 
     * @return The path of <code>bumf.sf</code>, otherwise of the disc's
     *         <code>.busf</code> file, or null if neither exists.
     */
    private String findManifestFile()
    {
        String path = null;
        String discId = getDiscId();
        String manifestPath = this.getDiscRoot();
        File file;

        // first check the bumf.sf file
        file = new File(manifestPath, "bumf.sf");
        // bumf.sf takes precedence. The file named after the disc id with the .busf extension is
        // used only when bumf.sf is absent.
        if (file.exists() && file.isFile())
        {
            path = file.getPath();
        }

        // then check the busf file
        else
        {
            file = new File(manifestPath, discId + ".busf");
            if (file.exists() && file.isFile())
            {
                path = file.getPath();
            }
        }
        return path;
    }

    /**
     * This method resets the transfer progress information.
     * 
     * @param filesTotal The total number of files.
     * @param sizeTotal The total size.
     */
    private void resetProgress(int filesTotal, long sizeTotal)
    {
        // fileNumber -1 means no file has started yet. The total byte count is reset only here, so
        // it adds up across all files of one update.
        this.status.fileBytesTransferred = 0;
        this.status.fileName = null;
        this.status.fileNumber = -1;
        this.status.fileSize = -1;
        this.status.local = false;
        this.status.totalBytesTransferred = 0;
        this.status.totalFileCount = filesTotal;
        this.status.totalSize = sizeTotal;
    }

    /**
     * This method returns true if the update is shared and defines a grantor
     * organization id.
     * 
     * @param updateIndex The update to test.
     */
    private boolean hasGrantorOrg(int updateIndex)
    {
		boolean hasOrg = false;
		String grantorId;
		// Only shared updates can use a grantor organization. Here the id is only checked for
		// presence. An id of the wrong length later makes getGrantorOrgId return null, and the
		// prepare methods then fail with ERROR_INTERNAL_UPDATE_SYSTEM.
		if (this.isShared(updateIndex))
		{
			grantorId = getProperty("rcdb.vfs.update." + updateIndex + ".credential.org.id");
			hasOrg = grantorId != null;
		}
		return hasOrg;
	}

    /**
     * This method returns whether a file can be created and deleted in the
     * credential organization's directory.  The result is cached in the
     * update's "credential.capable" property.
     * 
     * @param updateIndex The update to test.
     * @param grantorId The grantor organization id; false is returned if null.
     */
    private boolean isCredentialCapable(int updateIndex,
			String grantorId)
	{
		boolean enabled = false;
		String updateValue = grantorId;

		if (updateValue != null)
		{
			// get capability
			updateValue = this.getProperty("rcdb.vfs.update." + updateIndex +
					".credential.capable");
			// The probe result is cached as "true" or "false" in the update's credential.capable
			// property. The file system is only tested while that property is unset.
			if (updateValue == null)
			{
				try
				{
					File testFile;
					boolean operationStatus = true;
					updateValue = this.getRootForScope(true);

					// The probe directory is the binding-unit path with its last occurrence of the
					// user id replaced by the organization id.
					updateValue = replaceLast(updateValue, this.userId,
							grantorId);
					// Capable means a file can be deleted if present, created and deleted again in
					// that directory. Any exception counts as not capable.
					testFile = new File(updateValue, "credtest.dat");

					// delete if it exists
					if (testFile.isFile())
						operationStatus = testFile.delete();

					// add and remove file
					if (operationStatus)
						operationStatus = testFile.createNewFile();
					if (operationStatus)
						operationStatus = testFile.delete();
					enabled = operationStatus;
				}
				catch (Throwable t)
				{
					Debug.printStackTrace(t);
				}
				// The result is cached even when the probe threw, so a failed probe is not
				// retried.
				if (this.exchange != null)
				{
					this.exchange.setProperty("rcdb.vfs.update." + updateIndex +
							".credential.capable", String.valueOf(enabled));
				}
			}
			else
			{
				// Only the exact text "true" counts as capable.
				enabled = "true".equals(updateValue);
			}
		}
		return enabled;
	}

	private boolean isShared(int updateIndex)
	{
		return "true".equalsIgnoreCase(this.getProperty("rcdb.vfs.update." +
				updateIndex + ".shared"));
	}

	/**
	 * Attempts to retrieve the specified property from the exchange.
	 * 
	 * @param propertyId The property id to retrieve.
	 * 
	 * @return null if the property is not defined or there is no exchange.
	 */
	private String getProperty(String propertyId)
    {
        String propertyValue = null;
        if (this.exchange != null)
        {
            propertyValue = this.exchange.getProperty(propertyId);
        }
        return propertyValue;
    }

    /**
	 * This method returns the state of the current update.
     * 
     * @return "not_present", "active" if the signature matches the disc's
     *         active manifest signature file, "present" if all files exist,
     *         otherwise "incomplete".
     */
    private String getPlaylistState()
    {
        String status = null;
        File versionRoot;
        String localSignatureFilePath;
        versionRoot = new File(this.sharedVersionDir);

        // if version root does not exist
        if (!versionRoot.exists() || !versionRoot.isDirectory())
            status = "not_present";

        // if partially exists
        else
        {
            localSignatureFilePath = findManifestFile();
            // Active is tested first. An update whose signature equals the disc root's signature
            // file is active even if other files are missing. An update with no signature never
            // matches, as filesEqual returns false for a null path.
            if (localSignatureFilePath != null &&
                    filesEqual(this.signature.localPath, localSignatureFilePath))
            {
                status = "active";
            }
            else if (!allFilesExist(new UpdateFile[] {
                    this.manifest, this.signature }))
            {
                // Manifest and signature entries with no local path, as in an update defining
                // neither, count as present. In that case only the update files decide.
                status = "incomplete";
            }
            else if (allFilesExist(this.files))
            {
                status = "present";
            }
            else
            {
                status = "incomplete";
            }
        }
        return status;
    }

    /**
	 * This method builds the clip entries of a progressive playlist.
     * 
     * @return The result of the operation.
     */
    private int fetchClipFiles(int updateIndex, int playlistIndex)
    {
        int error = ERROR_NONE;
        String credentialId;
        String source;
        // There is one entry per clip in the clip count. A clip without a source or target stops
        // the build with ERROR_INTERNAL_UPDATE_SYSTEM, and the later entries stay null.
        int clipCount = this.getClipCount(updateIndex, playlistIndex);

        this.files = new UpdateFile[clipCount];
		for (int i = 0; i < clipCount && error == ERROR_NONE; i++)
		{
			if (!this.aborted)
			{
				source = this.getProperty("rcdb.vfs.update." + updateIndex +
						".ppl." + playlistIndex + ".clip." + i + ".source");
				if (source != null)
				{
					UpdateFile file = new UpdateFile();
					// A source starting with '/' is copied from under the VFS root. Anything else
					// is downloaded as a URL.
					file.local = source.startsWith("/");
					file.sourcePath = resolveVfsPath(source);
					// Clips go under the organization's directory only when the capability probe
					// succeeded. Otherwise buildClipPath gets null and keeps the user's root.
					credentialId = null;

					// use the credential org only if the player is capable
					if (this.credentialOrg != null && this.credentialCapable)
						credentialId = this.credentialOrg;

					String filePath = this.buildClipPath(updateIndex,
							playlistIndex, i, credentialId);
					if (filePath != null)
					{
						file.localPath = filePath;
						String size = this.getProperty("rcdb.vfs.update." +
								updateIndex + ".ppl." + playlistIndex + ".clip." +
								i + ".size");
						if (size != null)
						{
							try
							{
								// An unparsable size becomes -1, which turns off the size check
								// for this clip.
								file.size = Long.parseLong(size);
							}
							catch (NumberFormatException nfe)
							{
								Debug.printStackTrace(nfe);
								file.size = -1;
							}
						}
						this.files[i] = file;
					}
					else
					{
						this.files[i] = null;
						error = ERROR_INTERNAL_UPDATE_SYSTEM;
						this.raiseError(error, "Clip stream file is invalid: " +
								"(playlist=" + String.valueOf(playlistIndex) +
								", clip=" + String.valueOf(i) + ")");
					}
				}
				else
				{
					this.files[i] = null;
					error = ERROR_INTERNAL_UPDATE_SYSTEM;
					this.raiseError(error, "Source file path for progressive " +
							"playlist clip is undefined: (update=" +
							String.valueOf(updateIndex) + ", playlist=" +
							String.valueOf(playlistIndex) + ", clip=" +
							String.valueOf(i) + ")");
				}
			}
			else
			{
				error = ERROR_CANCELLED;
			}
		}
		return error;
	}

    /**
	 * This method builds the file entries of an update.
     * 
     * @param updateIndex The index of the update.
     * @param fileDirPath The directory the target paths are relative to.
     * 
     * @return The result of the operation.
     */
    private int fetchFileEntries(int updateIndex, String fileDirPath)
    {
        int error = ERROR_NONE;
        String source;
        String target;
        String use;
        String filesValue = null;

        filesValue = this.getProperty("rcdb.vfs.update." + updateIndex +
                ".filecount");
        if (filesValue != null)
        {
            // A non-numeric count throws NumberFormatException, which prepareUpdateSize reports as
            // ERROR_INTERNAL.
            this.files = new UpdateFile[Integer.parseInt(filesValue)];
            for (int i = 0; i < this.files.length && error == ERROR_NONE; i++)
            {
                if (!this.aborted)
                {
                    source = this.getProperty("rcdb.vfs.update." + updateIndex +
                            ".file." + i + ".source");
                    if (source != null)
                    {
                        UpdateFile file = new UpdateFile();
                        file.local = source.startsWith("/");
						file.sourcePath = resolveVfsPath(source);
						target = this.getProperty("rcdb.vfs.update." +
								updateIndex + ".file." + i + ".target");
						if (target != null)
						{
							String rootPath = fileDirPath;
							if (this.credentialOrg != null &&
									this.credentialCapable)
							{
								use = this.getProperty("rcdb.vfs.update." +
										updateIndex + ".file." +
										i + ".credential.use");
								if ("true".equalsIgnoreCase(use))
								{
									// Files flagged for credential use go under the organization's
									// directory. The last occurrence of the user id in the version
									// path is replaced by the organization id.
									rootPath = replaceLast(rootPath,
											this.userId, this.credentialOrg);
								}
							}
							file.localPath = normalizePath(rootPath + "/" + target);
							if (file.localPath != null)
							{
								String size = this.getProperty("rcdb.vfs.update." +
										updateIndex + ".file." + i + ".size");
								if (size != null)
								{
									try
									{
										file.size = Long.parseLong(size);
									}
									catch (NumberFormatException nfe)
									{
										Debug.printStackTrace(nfe);
										file.size = -1;
									}
								}
								this.files[i] = file;
							}
							else
							{
								this.files[i] = null;
								error = ERROR_INTERNAL_UPDATE_SYSTEM;
								this.raiseError(error, "Invalid target " +
										"file path: " +
										Debug.quote(target));
							}
						}
						else
						{
							this.files[i] = null;
							error = ERROR_INTERNAL_UPDATE_SYSTEM;
							this.raiseError(error, "Target file name not defined: " +
									"(update=" + String.valueOf(updateIndex) +
									", file=" + String.valueOf(i) + ")");
						}
					}
					else
					{
						this.files[i] = null;
						error = ERROR_INTERNAL_UPDATE_SYSTEM;
						this.raiseError(error, "Source file name not defined: " +
								"(update=" + String.valueOf(updateIndex) +
								", file=" + String.valueOf(i) + ")");
					}
                }
                else
                {
                    error = ERROR_CANCELLED;
                }
            }
        }
        else
        {
            // An empty array keeps later loops over files.length working when the file count is
            // missing.
            this.files = new UpdateFile[] {};
            error = ERROR_INTERNAL_UPDATE_SYSTEM;
            this.raiseError(error, "Update file count not defined: " +
                    "(update=" + String.valueOf(updateIndex) + ")");
        }
        return error;
    }

    /**
	 * This method defines the manifest file entry and its copy in the user
     * directory.
     * 
     * @param updateIndex Index in the list of updates to retrieve the manifest
     *            path for.
     * @param localPath The version directory the manifest is stored in.
     * @param systemPath The user directory the manifest is copied to.
     * 
     * @return True if a manifest file is defined for the update.
     */
    private boolean setupManifest(int updateIndex,
            String localPath, String systemPath)
    {
        boolean found = false;
        this.manifest = new UpdateFile();
        this.localManifest = new UpdateFile();
        String value = this.getProperty("rcdb.vfs.update." + updateIndex +
                ".manifest");
        // The alternate manifest is used only when all of these hold: the update has an
        // organization, the player failed the capability probe, alternates are enabled, and an
        // alternate path is defined. Otherwise the normal manifest property is used.
        String altValue;

        // use the alternate manifest if the player is not credential capable
        if (this.credentialOrg != null && !this.credentialCapable &&
                "true".equalsIgnoreCase(this.getProperty("rcdb.vfs.update." +
                    updateIndex + ".credential.alt.enable")) &&
                (altValue = this.getProperty("rcdb.vfs.update." + updateIndex +
                        ".credential.alt.manifest")) != null)
        {
            value = altValue;
        }

        // get manifest path
        if (value != null)
        {
            char fileSep = getFileSeparator();
            this.manifest.local = value.startsWith("/");
            this.manifest.sourcePath = resolveVfsPath(value);
            // The manifest is always stored as update.bmf in the given version directory, whatever
            // its source is called. localManifest copies that stored file into the user directory,
            // so it is marked local and is never downloaded.
            this.manifest.localPath = localPath + fileSep + "update.bmf";
            this.localManifest.local = true;
            this.localManifest.sourcePath = this.manifest.localPath;
            this.localManifest.localPath = systemPath + fileSep + "update.bmf";
            found = true;
        }
        return found;
    }

    /**
	 * This method defines the signature file entry and its copy in the user
     * directory.
     * 
     * @param updateIndex Index in the list of updates to retrieve the
     *            signature path for.
     * @param localPath The version directory the signature is stored in.
     * @param systemPath The user directory the signature is copied to.
     * 
     * @return True if a signature file is defined for the update.
     */
    private boolean setupSignature(int updateIndex, String localPath,
            String systemPath)
    {
        boolean found = false;
        this.signature = new UpdateFile();
        this.localSignature = new UpdateFile();
        String value = this.getProperty("rcdb.vfs.update." + updateIndex +
                ".signature");
        // The alternate signature follows the same rule as the alternate manifest in
        // setupManifest.
        String altValue;

        // use the alternate signature if the player is not credential capable
        if (this.credentialOrg != null && !this.credentialCapable &&
                "true".equalsIgnoreCase(this.getProperty("rcdb.vfs.update." +
                    updateIndex + ".credential.alt.enable")) &&
                (altValue = this.getProperty("rcdb.vfs.update." + updateIndex +
                        ".credential.alt.signature")) != null)
        {
            value = altValue;
        }

        // get signature path
        if (value != null)
        {
            char fileSep = getFileSeparator();
            this.signature.local = value.startsWith("/");
            this.signature.sourcePath = resolveVfsPath(value);
            this.signature.localPath = localPath + fileSep + "update.bsf";
            this.localSignature.local = true;
            this.localSignature.sourcePath = this.signature.localPath;
            this.localSignature.localPath = systemPath + fileSep + "update.bsf";
            found = true;
        }
        return found;
    }

    /**
     * This method replaces the last occurrence of a string.
     * 
     * @param text The text to process matches in.
     * @param search The text to find a match for.
     * @param replace The text to replace the old match with.
     * 
     * @return The resulting string, or the original string if any argument is
     *         null or no match is found.
     */
    private static String replaceLast(String text, String search, String replace)
    {
        String result = text;
        if (text != null && search != null && replace != null)
        {
            // Example: in a/u1/b/u1, replacing u1 with o1 gives a/u1/b/o1.
            int start = text.lastIndexOf(search);
            if (start > -1)
            {
                result = text.substring(0, start) + replace +
                        text.substring(start + search.length());
            }
        }
        return result;
    }

    /**
     * This method copies or downloads the given file entry to its local path.
     * 
     * @param file The file entry to fetch.
     * @param overwrite True if the file should be deleted and replaced if it
     *            exists in the local file system.
     * @param notify True if status listeners are to be notified.
     * 
     * @return ERROR_NONE if the file was fetched successfully, an error code
     *         if there was a problem.
     */
    private int fetchFile(UpdateFile file, boolean overwrite,
            boolean notify)
    {
        int error = ERROR_NONE;
        File localFile;
        File localParent;
        if (file != null)
        {
            // Abort and pause are only seen at check points like this one and between blocks. A
            // request takes effect at the next file or block, not at once.
            if (!this.aborted)
            {
                // if execution was paused, then wait to resume
                if (this.paused)
                    error = waitIfPaused();
                if (error == ERROR_NONE)
                {
                    if (file.localPath != null)
                    {
                        // make any needed directories
                        localFile = new File(file.localPath);
                        // Missing parent directories are created for every fetched file, including
                        // the user directory copies of the manifest and signature.
                        localParent = localFile.getParentFile();
                        if (localParent != null && !localParent.exists())
                        {
                            // if directory could not be made
                            if (!localParent.mkdirs())
                            {
                                error = ERROR_MKDIR_FAILED;
                                this.raiseError(error, "Unable to make directory: " +
                                        localParent.toString());
                            }
                        }
                        // With overwrite false, an existing file is kept and counts as fetched.
                        // This relies on copyLocalFile and downloadFile deleting their output on
                        // any failure, so any file left at the local path is a complete one.
                        if (error == ERROR_NONE)
                        {
                            // delete existing file if overwrite flag was
                            // specified
                            if (localFile.exists() && overwrite)
                            {
                                if (!localFile.delete())
                                {
                                    error = ERROR_DELETE_FAILED;
                                    this.raiseError(error, "Unable to delete file: " +
                                            file.localPath);
                                }
                            }
                            // if it does not exist
                            if (error == ERROR_NONE && !localFile.exists())
                            {
                                // handle local copy special case
                                if (file.local)
                                {
                                    error = copyLocalFile(new File(file.sourcePath),
                                            localFile, notify, file.size);
                                }
                                // handle remote download
                                else
                                {
                                    try
                                    {
                                        error = downloadFile(new URL(file.sourcePath),
                                                localFile, notify, file.size);
                                    }
                                    catch (MalformedURLException fe)
                                    {
                                        error = ERROR_MALFORMED_URL;
                                        this.raiseError(error, fe.toString());
                                        Debug.printStackTrace(fe);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                error = ERROR_CANCELLED;
            }
        }
        else
        {
            error = ERROR_INTERNAL;
            this.raiseError(error, "File entry not specified.");
        }
        return error;
    }

    /**
     * This method copies a local file to the destination file.
     * 
     * @param sourceFile The source file.
     * @param destFile The destination file.
     * @param notify True if status listeners are to be notified.
     * @param size The number of bytes expected, or -1 if unknown.
     * 
     * @return ERROR_NONE if the file was copied successfully, an error code
     *         if there was a problem.
     */
    private int copyLocalFile(File sourceFile, File destFile,
            boolean notify, long size)
    {
        // Every failure, including a size mismatch or a cancel, deletes destFile in the finally
        // block. That is what lets fetchFile treat an existing local file as complete.
        int error = ERROR_NONE;
        long sent = System.currentTimeMillis(); // time to send status message
        RandomAccessFile inputStream = null;
        BufferedOutputStream outputStream = null;
        int readBytes = 0; // number of bytes read

        // verify we haven't been aborted
        if (!this.aborted)
        {
            try
            {
                inputStream = new RandomAccessFile(sourceFile, "r");

                // set status variables
                this.status.fileName = sourceFile.getName();
                // The reported file size is the source file's length.
                this.status.fileSize = inputStream.length();
                this.status.fileBytesTransferred = 0;
                this.status.local = true;
                if (notify)
                    this.fireStatusChanged(this.status);

                // open the destination file for write
                outputStream = new BufferedOutputStream(
                        new FileOutputStream(destFile), FS_BUFFER_SIZE);

                byte[] inBuf = new byte[FS_BUFFER_SIZE];
                for (;;)
                {
                    // error is only ever set by waitIfPaused or an abort during this loop. Once it
                    // is set, the loop ends on the next pass.
                    readBytes = inputStream.read(inBuf);
                    // if EOF or the execution was cancelled, then stop writing
                    if (readBytes > 0 && error == ERROR_NONE)
                    {
                        if (!this.aborted)
                        {
                            // if execution was paused, then wait to resume
                            if (this.paused)
                                error = waitIfPaused();
                            if (error == ERROR_NONE)
                            {
                                // write to the file
                                outputStream.write(inBuf, 0, readBytes);
                                // Both the per-file and the total counters advance.
                                this.status.fileBytesTransferred += readBytes;
                                this.status.totalBytesTransferred += readBytes;

                                // if a second has passed since
                                // last status update
                                if (System.currentTimeMillis() - sent >= 1000)
                                {
                                    // Listeners hear about progress at most about once per second.
                                    // Each such report also sleeps FS_SLEEP_TIME milliseconds so
                                    // other threads get time to run.
                                    if (notify)
                                    {
                                        this.fireStatusChanged(this.status);
                                    }

                                    // allow a tiny bit of time to be given to
                                    // other threads
                                    try
                                    {
                                        Thread.sleep(FS_SLEEP_TIME);
                                    }
                                    catch (InterruptedException ie)
                                    {
                                        // do nothing
                                    }

                                    // re-initialize the current time
                                    sent = System.currentTimeMillis();
                                }
                            }
                        }
                        else
                        {
                            error = ERROR_CANCELLED;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                // A size of -1 skips the length check. -1 is the UpdateFile default and the value
                // used when a size property cannot be parsed. Otherwise the bytes written must
                // equal the declared size exactly.
                if (error == ERROR_NONE && size > -1)
                {
					if (size != this.status.fileBytesTransferred)
					{
						error = ERROR_WRONG_FILE_SIZE;
						this.raiseError(error, "Number of bytes " +
								"transferred does not match expect value (" +
								String.valueOf(size) + " bytes) : " +
								String.valueOf(this.status.fileBytesTransferred) +
								" bytes");
                    }
                }
            }

            // catch basic error handle
            catch (SecurityException se)
            {
                error = ERROR_ACCESS_DENIED;
                raiseError(error, se.toString());
                Debug.printStackTrace(se);
            }
            catch (Exception e)
            {
                error = ERROR_INTERNAL;
                raiseError(error, e.toString());
                Debug.printStackTrace(e);
            }

            // finished
            finally
            {
                // finished with destination
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (Exception cce)
                    {
                        // do nothing
                    }
                }

                // finished with source
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception ioe)
                    {
                        // do nothing
                    }
                }

                // if there was an error,
                // then delete the file written
                if (error != ERROR_NONE)
                    destFile.delete();
            }
        }
        else
        {
            error = ERROR_CANCELLED;
        }
        return error;
    }

    /**
     * This method downloads a file from the given URL to the destination file.
     * 
     * @param url Location of the file to download.
     * @param destFile The destination file.
     * @param notify True if status listeners are to be notified.
     * @param size The number of bytes expected, or -1 if unknown.
     * 
     * @return ERROR_NONE if the file was downloaded successfully, an error code
     *         if there was a problem.
     */
    private int downloadFile(URL url, File destFile, boolean notify,
            long size)
    {
        // As with copyLocalFile, any failure deletes destFile, so an interrupted download never
        // leaves a partial file behind.
        int error = ERROR_NONE;
        URLConnection connection;
        long sent = System.currentTimeMillis(); // time to send status message
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        int readBytes = 0; // number of bytes read from remote

        // verify we haven't been aborted
        if (!this.aborted)
        {
            try
            {
                connection = url.openConnection();
                inputStream = new BufferedInputStream(connection.getInputStream(),
                        FS_BUFFER_SIZE);

                // set status variables
				this.status.fileName = url.getFile();
				// getContentLength gives -1 when the server reports no length. The check below
				// uses the declared size, not this value.
				this.status.fileSize = connection.getContentLength();
				this.status.fileBytesTransferred = 0;
				this.status.local = false;
				if (notify)
					this.fireStatusChanged(this.status);

				// open the destination file for write
				outputStream = new BufferedOutputStream(new FileOutputStream(
								destFile), FS_BUFFER_SIZE);

				byte[] inBuf = new byte[FS_BUFFER_SIZE];
                for (;;)
                {
                    readBytes = inputStream.read(inBuf);
                    // if EOF or the execution was cancelled, then stop writing
                    if (readBytes > 0 && error == ERROR_NONE)
                    {
                        if (!this.aborted)
                        {
                            // if execution was paused, then wait to resume
                            if (this.paused)
                                error = waitIfPaused();
                            if (error == ERROR_NONE)
                            {
                                // write to the file
                                outputStream.write(inBuf, 0, readBytes);
                                this.status.fileBytesTransferred += readBytes;
                                this.status.totalBytesTransferred += readBytes;

                                // if a second has passed since
                                // last status update
                                if (System.currentTimeMillis() - sent >= 1000)
                                {
                                    if (notify)
                                    {
                                        this.fireStatusChanged(this.status);
                                    }

                                    // allow a tiny bit of time to be given to
                                    // other threads
                                    try
                                    {
                                        Thread.sleep(FS_SLEEP_TIME);
                                    }
                                    catch (InterruptedException ie)
                                    {
                                        // do nothing
                                    }

                                    // re-initialize the current time
                                    sent = System.currentTimeMillis();
                                }
                            }
                        }
                        else
                        {
                            error = ERROR_CANCELLED;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                if (error == ERROR_NONE && size > -1)
                {
					if (size != this.status.fileBytesTransferred)
					{
						error = ERROR_WRONG_FILE_SIZE;
						this.raiseError(error, "Number of bytes " +
								"transferred does not match expect value (" +
								String.valueOf(size) + " bytes) : " +
								String.valueOf(
										this.status.fileBytesTransferred) +
										" bytes");
                    }
                }
            }

            // catch basic error handle
            catch (SecurityException se)
            {
                error = ERROR_ACCESS_DENIED;
                raiseError(error, se.toString());
                Debug.printStackTrace(se);
            }
            catch (Exception e)
            {
                error = ERROR_INTERNAL;
                raiseError(error, e.toString());
                Debug.printStackTrace(e);
            }

            // finished
            finally
            {
                // finished with destination
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (Exception cce)
                    {
                        // do nothing
                    }
                }

                // finished with remote server
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception ioe)
                    {
                        // do nothing
                    }
                }

                // if there was an error,
                // then delete the file written
                if (error != ERROR_NONE)
                    destFile.delete();
            }
        }
        else
        {
            error = ERROR_CANCELLED;
        }
        return error;
    }

    /**
	 * This method sets the paused state and waits until the process is
     * resumed or aborted, then restores the previous state.
     * 
     * @return ERROR_NONE if resumed, ERROR_CANCELLED if aborted.
     */
    private int waitIfPaused()
    {
        int error = ERROR_NONE;
        // The state in force before the pause is kept so it can be restored on resume. A pause
        // taken during STARTING therefore returns to STARTING, not RUNNING.
        int state = this.state;

        this.setState(UPDATE_STATE_PAUSED, ERROR_NONE);

        // wait if paused
        while (this.paused && error == ERROR_NONE)
        {
            // paused is re-checked after every wake. A notify from a resume ends the wait
            // normally. A notify from wakeWorker ends it through aborted with ERROR_CANCELLED.
            try
            {
                synchronized (this.lock)
                {
                    // wait, unless a resume or cancel came in before this lock was taken
                    if (this.paused && !this.aborted)
                        this.lock.wait();

                    // test for the reason we were woken
                    if (this.aborted)
                    {
                        error = ERROR_CANCELLED;
                    }
                }
            }
            catch (InterruptedException ie)
            {
                error = ERROR_INTERNAL;
                raiseError(error, ie.toString());
                Debug.printStackTrace(ie);
            }
        }

        // restore state if no error
        if (error == ERROR_NONE)
        {
            // On cancel or interruption the state stays PAUSED here. run() sets the final state
            // from the returned error.
            this.setState(state, ERROR_NONE);
        }
        return error;
    }

    /**
     * A file of an update: its source, its local path, whether the source is
     * a local file and its expected size.
     */
    public static final class UpdateFile
    {
        public String sourcePath = null;
        public String localPath = null;
        /**
         * true makes fetchFile copy sourcePath as a local file. false downloads it as a URL.
         */
        public boolean local = true;
        /**
         * -1 turns off the size check after the transfer.
         */
        public long size = -1L;
    }

    /*************************************************************************
     * CLASS CONSTANTS
     *************************************************************************/

    /* the tag used for log messages */
    private static final String CLASS_NAME = "UpdateManager";

    /* manager states */
    private static final int UPDATE_STATE_INACTIVE = 0;
    private static final int UPDATE_STATE_STARTING = 1;
    private static final int UPDATE_STATE_RUNNING = 2;
    private static final int UPDATE_STATE_PAUSED = 3;
    private static final int UPDATE_STATE_DONE = 4;
    private static final int UPDATE_STATE_ERROR = 5;
    private static final int UPDATE_STATE_CANCELLED = 6;

    /* processes */
    private static final int UPDATE_PROCESS_NONE = 0;
    private static final int UPDATE_PROCESS_STATUS = 1;
    private static final int UPDATE_PROCESS_REQUEST_VFS_UPDATING = 2;
    private static final int UPDATE_PROCESS_REMOVE = 3;
    private static final int UPDATE_PROCESS_DOWNLOAD = 4;
    private static final int UPDATE_PROCESS_PLAYLIST_STATUS = 5;
    private static final int UPDATE_PROCESS_PLAYLIST_REMOVE = 6;
    private static final int UPDATE_PROCESS_PLAYLIST_TRANSFER = 7;

    /* error codes */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_CANCELLED = 1;
    private static final int ERROR_INTERNAL = 2;
    private static final int ERROR_BAD_ARGUMENT = 3;
    private static final int ERROR_NOT_SUPPORTED = 4;
    private static final int ERROR_NO_MEDIA = 5;
    private static final int ERROR_SPACE_EXCEEDED = 6;
    private static final int ERROR_PREPARE_FAILED = 7;
    private static final int ERROR_DELETE_FAILED = 8;
    private static final int ERROR_MKDIR_FAILED = 8;
    private static final int ERROR_COPY_FAILED = 8;
    private static final int ERROR_MALFORMED_URL = 9;
    private static final int ERROR_INTERNAL_UPDATE_SYSTEM = 10;
    private static final int ERROR_CLIP_NOT_DISABLED = 11;
    private static final int ERROR_CLIP_NOT_ENABLED = 12;
    private static final int ERROR_WRONG_FILE_SIZE = 13;
    private static final int ERROR_ACCESS_DENIED = 14;

    /* define the buffer size to be 64k */
    private static final int FS_BUFFER_SIZE = 65536;

    /* define the sleep time for file system operations */
    private static final int FS_SLEEP_TIME = 20;

}
