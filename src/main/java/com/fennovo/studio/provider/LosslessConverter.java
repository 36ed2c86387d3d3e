package com.fennovo.studio.provider;

import android.os.Handler;

import com.logging.core.DebugLog;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.event.EventStat;
import com.fennovo.studio.sharkApplication;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.FileUtils;

import org.greenrobot.eventbus.EventBus;

/** LosslessConverter
 * 
 * Converts audio or video files through a native library.
 * For video, the video part and the audio part are added as
 * separate input files and merged into one output file.
 *
 */
public class LosslessConverter {
	/**
	 * Output bitrate in bits per second, used for audio conversion.
	 */
	private final int BITRATE_128K = 128000;

	private int mLossConverterInstance = 0;
	
	/**
	 * Constructor of loss converter.
	 */
	public LosslessConverter() {
		// The library must be loaded before the first native call. Loading the same library again
		// is ignored.
		System.loadLibrary("lossconverter");
		nativeCreateConverter();
	}

	private Handler mEventHandler = null;
	
	/**
	 * Set the callback of conversion.
	 * @param taskManager
	 */
	public void setEventHandler(DownloadDao taskManager) {
		// onCallback drops every event until this is set.
		mITaskManager = taskManager;
	}


	/**
	 * Prepare input file.
	 * @param strInputFile
	 */
	public void AddInputFile(String strInputFile) {
		nativeConverterAddInputFile(strInputFile);
	}

	/**
	 * Set output file of conversion.
	 * @param strOutputFile
	 */
	public void SetOutputFile(String strOutputFile) {
		nativeConverterSetOutputFile(strOutputFile);
	}

	/**
	 * Set bitrate of output file which was converted by
	 * source.
	 * @param iBitrate
	 */
	public void SetOutputBitrate(int iBitrate) {
		nativeConverterSetOutputBitrate(iBitrate);
	}

	/**
	 * Start conversion.
	 */
	public void Start() {
		nativeConverterStart();
	}

	/**
	 * Release all resource of converter.
	 */
	public void Release() {
		nativeReleaseConverter();
	}

	/**
	 * Set ID3 info for a mp3 target file.
	 * 
	 * @param strTitle
	 * @param strArtist
	 * @param strAlbum
	 * @param strYear
	 * @param strComment
	 * @param strTrack
	 * @param strGenre
	 */
	public void SetMP3ID3Info(String strTitle, String strArtist,
							  String strAlbum, String strYear, String strComment, String strTrack,
							  String strGenre) {
		nativeConverterSetMP3ID3Info(strTitle, strArtist, strAlbum, strYear,
				strComment,  strTrack,
				strGenre);

	}
	
	/**
	 * Event codes the native library passes to onCallback.
	 */
	
	public static final int LOSSLESS_CONVERTER_CONVERT_START = 0x00008001;
	/**
	 * Progress events carry the progress value in extra1.
	 */
	public static final int LOSSLESS_CONVERTER_CONVERT_PROGRESS = 0x00008002;
	public static final int LOSSLESS_CONVERTER_CONVERT_END = 0x00008003;
	/**
	 * Error codes. Each failure posts -100 progress and stores the negated code in the task.
	 */
	public static final int LOSSLESS_CONVERTER_ERROR_ADD_FILE = 0x00008004;
	public static final int LOSSLESS_CONVERTER_ERROR_OPEN_OUTPUT = 0x00008005;
	public static final int LOSSLESS_CONVERTER_ERROR_WRITE_HEADER = 0x00008006;

	private DownloadInfo mTask, mTaskRelative;
	private DownloadDao mITaskManager;
				
	/**
	 * Called from the native library with conversion events.
	 * @param iEventNo
	 * @param extra1
	 * @param extra2
	 */
	private void onCallback(int iEventNo, int extra1, int extra2) {

		// Events that arrive before a task manager is set are dropped.
		if( mITaskManager == null){
			return;
		}
		
		switch (iEventNo) {
		case LOSSLESS_CONVERTER_CONVERT_START:
			DebugLog.info("start:");
			// Progress 1 marks the task as started.
			mITaskManager.updateProgressById(mTask.getId(), 1);
			break;
		case LOSSLESS_CONVERTER_CONVERT_END:
			DebugLog.info( "end:");
			mITaskManager.saveConvertedPath(mTask);
			// The third EventStat field is 0 for end, -1 for progress and the error code for
			// failures.
			EventBus.getDefault().post(new EventStat(mTask.getId(), extra1, 0));
			if ( mTask != null ){
				// The cover value is the related task's URL: that task is deleted with its files,
				// then this task's downloaded file.
				DownloadInfo relatedTask = mITaskManager.findByUrl(mTask.getRelatedUrl());
				
				mITaskManager.deleteRecord(relatedTask, true);

				mITaskManager.deleteLocalFile(mTask);

			}
			FileUtils.scanDirectory(sharkApplication.appContext, CommonUtils.getDownloadPath(sharkApplication.appContext));

			Analytics.logEvent("Event_Download", "Download_MergeStatus", "Merged");
			break;
		case LOSSLESS_CONVERTER_CONVERT_PROGRESS:
			EventBus.getDefault().post(new EventStat(mTask.getId(), extra1, -1));
			break;
		case LOSSLESS_CONVERTER_ERROR_ADD_FILE:
			DebugLog.error("add file error:");
			
			EventBus.getDefault().post(new EventStat(mTask.getId(), -100, LOSSLESS_CONVERTER_ERROR_ADD_FILE));
			// The negated code keeps failure values negative in the stored progress.
			mITaskManager.updateProgressById(mTask.getId(), -LOSSLESS_CONVERTER_ERROR_ADD_FILE);

			Analytics.logEvent("Event_Download", "Download_MergeStatus", "MergeFailed_AddFile");
			break;
		case LOSSLESS_CONVERTER_ERROR_OPEN_OUTPUT:
			DebugLog.error("open output error:");

			EventBus.getDefault().post(new EventStat(mTask.getId(), -100, LOSSLESS_CONVERTER_ERROR_OPEN_OUTPUT));
			mITaskManager.updateProgressById(mTask.getId(), -LOSSLESS_CONVERTER_ERROR_OPEN_OUTPUT);

			Analytics.logEvent("Event_Download", "Download_MergeStatus", "MergeFailed_OpenOutput");

			break;
		case LOSSLESS_CONVERTER_ERROR_WRITE_HEADER:
			DebugLog.error("whrite header error:");
			
			EventBus.getDefault().post(new EventStat(mTask.getId(), -100, LOSSLESS_CONVERTER_ERROR_WRITE_HEADER));
			mITaskManager.updateProgressById(mTask.getId(), -LOSSLESS_CONVERTER_ERROR_WRITE_HEADER);
			Analytics.logEvent("Event_Download", "Download_MergeStatus", "MergeFailed_WriteHeader");

			break;
		}
	}



	/**
	 * The task's own file goes in first and the related task's file second, and both are merged
	 * into one output. Every ".mp4" in the path is replaced, not only the extension.
	 */
	public void reFormatVideo(DownloadDao taskManager, DownloadInfo task, DownloadInfo taskRelative){
		mTask = task;
		mTaskRelative = taskRelative;
		String path = mTask.getLocalPath();
		if( path != null ){
			String pathNew = path.replace(".mp4", "-reformat-16842960.mp4");
			if( pathNew != null ) {
				DebugLog.info("Status:" + mTask.getStatus() + " path new :" + pathNew);
				// The title is set to the full output path.
				mTask.setConvertedPath(pathNew);
				AddInputFile(path);
				AddInputFile(mTaskRelative.getLocalPath());
				SetOutputFile(pathNew);
				// The handler is set just before Start, so callbacks refer to the task set above.
				setEventHandler(taskManager);
				Start();
			}
		}
	}

	public void reFormatAudio(DownloadDao taskManager, DownloadInfo task){
		mTask = task;
		String path = mTask.getLocalPath();
		if( path != null){
			// The bitrate is set before Start so it applies to this conversion.
			String pathNew = path.replace(".m4a", "_16842960.mp3");
			if( pathNew != null ) {
				DebugLog.info("Status:" + mTask.getStatus() + " path new :" + pathNew);
				mTask.setConvertedPath(pathNew);
				AddInputFile(path);
				SetOutputFile(pathNew);
				SetOutputBitrate(BITRATE_128K);
				setEventHandler(taskManager);
				Start();
			}
		}
	}


	/**
	 * Create LosslessConverter.
	 */
    protected native void nativeCreateConverter();
    /**
     * Start conversion.
     */
    protected native void nativeConverterStart();
    
    /**
     * Release all resource of converter.
     */
    protected native void nativeReleaseConverter();
    
    /**
     * Add input file.
     * @param inputFile
     */
    protected native void nativeConverterAddInputFile(String inputFile);
    
    /**
     * Set the output file.
     * @param outputFile
     */
    protected native void nativeConverterSetOutputFile(String outputFile);
    
    /**
     * Set the output bitrate of this converter.
     * @param bitrate
     */
    protected native void nativeConverterSetOutputBitrate(int bitrate);
    
    /**
     * Set ID3 info for MP3 file.
     * @param title
     * @param artist
     * @param album
     * @param year
     * @param comment
     * @param track
     * @param genre
     */
    protected native void nativeConverterSetMP3ID3Info(String title, String artist, String album, String year, String comment, String track, String genre);
 
}
