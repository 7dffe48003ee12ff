/*
 * Publishes a note: it uploads the note's voice, video or image files one at a time, then submits
 * the note itself, and it can resume an interrupted upload. Draft file records in NoteDraftFileDao
 * and the note's upFileIndex, saved through NoteDao, record how far a previous run got. execute
 * reads them, skips files already sent, uploads the rest, builds the note's attachments from each
 * upload result and then submits. Progress is broadcast as 0 to 100 percent of the on-disk byte
 * sizes held in mFileSizeOffsetMap. The inner listener turns per-file percentages into overall
 * ones through the shared mUploadedSize and mTotalFileSize.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.dao.CommentDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.NoteDraftFileDao;
import com.brinotro.xdddev.yuan.entity.Comment;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.NoteDraftFile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.system.AudioManager;
import com.brinotro.xdddev.yuan.system.ImageManager;
import com.brinotro.xdddev.yuan.system.VideoManager;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.util.FileUtil;
import com.brinotro.xdddev.yuan.util.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishTask extends AbstractTask {
    
    /**
     * Caps the images buildLocalFileList accepts; a note with more images throws XddException
     * 20004.
     */
    public static final int MAX_IMAGE_COUNT = 9;

    private Note mNote;
    
    private List<NoteDraftFile> mLocalFiles;
    
    private List<NoteDraftFile> mToBeUploaded;
    
    private List<JSONObject> mUpFiles;
    
    private int mUpFileIndex;
    
    /**
     * Keyed by fileIndex as a string, valued by the file's byte length when the map was built;
     * every draft file needs an entry before uploading, because the lookups unbox the value.
     */
    private Map<String, Long> mFileSizeOffsetMap = new HashMap<String, Long>();
    
    /**
     * Sum of all values in mFileSizeOffsetMap and the denominator of every progress percentage.
     */
    private long mTotalFileSize;
    
    /**
     * Bytes counted as done so far; each new progress listener takes it as its starting offset.
     */
    private long mUploadedSize;
    
    public PublishTask(Note newNote) {
        mNote = newNote;
        mUpFileIndex = 0;
        // The saved index is stored as a string; null means no earlier run, so the upload starts
        // at file 0.
        if (mNote.upFileIndex != null) {
            mUpFileIndex = Integer.parseInt(mNote.upFileIndex);
        }
    }

    @Override
    public void execute() throws Exception {
        broadcastProgress(0);  // start
        SubmitNoteProtocol request;
        try {
            // note types that are published without any file upload
            if (mNote.noteType == 1 || mNote.noteType == 18) {
                request = SubmitNoteProtocol.publish(mNote);
                request.execute();
                broadcastProgress(100);
                // Returning here skips the file cleanup, the draft clearing and the final 101
                // broadcast.
                return;
            }

            // 读取已保存的草稿文件，以便续传
            mLocalFiles = NoteDraftFileDao.getNoteDraftFiles(mNote.id);
            // Existing draft records mean a resume, so only the sizes are re-read from disk;
            // otherwise buildLocalFileList creates and persists the records and fills the size
            // map.
            if (mLocalFiles != null && mLocalFiles.size() > 0) {
                buildFileSizeMap();
            } else {
                mLocalFiles = buildLocalFileList();  // 初始化
            }
            
            // 续传时，mToBeUploaded 为 index >= mUpFileIndex 的文件
            if (mUpFileIndex != 0 && mUpFileIndex <= mLocalFiles.size()) {
                mToBeUploaded = new ArrayList<NoteDraftFile>();
                // For example, with 3 files and a saved index of 1, files 1 and 2 are queued and
                // file 0's bytes count as done.
                for (int i = mUpFileIndex; i < mLocalFiles.size(); i++) {
                    NoteDraftFile f = mLocalFiles.get(i);
                    mToBeUploaded.add(f);
                }
                // files before mUpFileIndex are already uploaded
                for (int i = 0; i < mUpFileIndex; i++) {
                    NoteDraftFile f = mLocalFiles.get(i);
                    long offset =  mFileSizeOffsetMap.get(String.valueOf(f.fileIndex));
                    mUploadedSize += offset;
                }
                
                // For example, 300 of 1200 bytes done gives 25; a zero total reports 100.
                int progressPct = mTotalFileSize > 0 ? (int) (mUploadedSize * 100 / mTotalFileSize) : 100;
                broadcastProgress(progressPct);
            } else {
                // Shares the same list object rather than copying it.
                mToBeUploaded = mLocalFiles;
                mUploadedSize = 0;
            }
            
            final int size = mToBeUploaded.size();
            // 上传附件
            for (int i = 0; i != size; i++) {
                NoteDraftFile f = mToBeUploaded.get(i);
                
                checkCancel();
                // The listener captures mUploadedSize now, so it must be created only after the
                // previous file's bytes have been added.
                FileUploadingProgressListener pl = new FileUploadingProgressListener(Integer.toString(f.fileIndex));

                FileUploadTask t;
                try {
                    if (f.fileType == 97) {  // voice
                        // Voice passes its recorded length and a zero limit; images and video pass
                        // pixel dimensions and a byte limit.
                        t = new FileUploadTask(f.fileType, f.filePath, f.len, 0, pl, 0);
                    } else {
                        // image: 500 KB limit, video: 50 MB limit
                        long maxSize;
                        if (f.fileType == 105) {
                            // 512000 is 500 × 1024 and 52428800 is 50 × 1024 × 1024, matching the
                            // limits above.
                            maxSize = 512000L;
                        } else {
                            maxSize = 52428800L;
                        }
                        t = new FileUploadTask(f.fileType, f.filePath, f.picWidth, f.picHeight, pl, maxSize);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is skipped: its bytes are not counted and mUpFileIndex does
                    // not advance.
                    continue;
                }
                try {
                    t.execute();
                } catch (XddException e) {
                    // Code 409 is skipped in the same way as a missing file; any other server
                    // error aborts the task.
                    if (e.getCode() == 409) {
                        continue;
                    } else {
                        throw e;
                    }
                }
                
                JSONObject fileInfo = t.getResultObj();
                if (fileInfo != null) {
                    // Storing the result and rewriting the draft record lets a later resume see
                    // what was uploaded; updateNoteAttachments reads upResult.
                    f.upResult = fileInfo.toString();
                    NoteDraftFileDao.insertNoteDraftFile(f);
                }
                mUploadedSize += (mFileSizeOffsetMap.get(Integer.toString(f.fileIndex)));
                // The index is persisted after each successful file, so a restarted task resumes
                // after the last completed one.
                mUpFileIndex++;
                
                NoteDao.updateUpFileIndex(mNote.id,  mUpFileIndex);
            }

            checkCancel();
            // Attachments are built from the upResult of every local file, not just those uploaded
            // in this run.
            updateNoteAttachments();
            request = SubmitNoteProtocol.publish(mNote);
            request.execute();
            broadcastProgress(100);
        } catch (OutOfMemoryError e) {
            // Out-of-memory during upload or submit is reported as XddException 70000.
            throw new XddException(70000, e);
        }

        VideoManager vmgr = VideoManager.getInstance();
        AudioManager amgr = AudioManager.getInstance();

        String newNoteId = request.getPublishedNoteId();
        // The published note is looked up by its new ID so that local media can be moved to the
        // cache paths derived from its server URLs.
        Note newNote = NoteDao.getNoteByID(newNoteId);
        try {
            for (NoteDraftFile f : mLocalFiles) {
                switch (f.fileType) {
                case 118:  // video
                    // The video is renamed to the VideoManager path for the first image URL; if
                    // the rename fails or the note is not found, the local file is deleted.
                    if (null != newNote && newNote.images != null && newNote.images.size() > 0) {
                        String newPath = vmgr.getFilePath(newNote.images.get(0).url);
                        
                        File file = new File(f.filePath);
                        boolean bRet = file.renameTo(new File(newPath));
                        if (!bRet) {
                            FileUtil.deleteFileSilently(f.filePath);
                        }
                    } else {
                        FileUtil.deleteFileSilently(f.filePath);
                    }
                    break;
                    
                case 105:  // image
                    // Only images inside the ImageManager temp directory are deleted; images from
                    // elsewhere are left in place.
                    if (f.filePath.contains(ImageManager.getTempDirectory())) {
                        FileUtil.deleteFileSilently(f.filePath);
                    }
                    break;
                    
                case 97:  // voice
                    if (null != newNote) {
                        String url = null;
                        // The voice URL is taken from the note text, or from the first stored
                        // comment's text when the note text is empty.
                        if (newNote.text.length() > 0) {
                            url = newNote.text;
                        } else {
                            // Load comments from DB
                            List<Comment> comments = CommentDao.getCommentsByNoteID(newNoteId);
                            if (comments.size() > 0) {
                                Comment cmt_obj = comments.get(0);
                                if (null != cmt_obj) {
                                    url = cmt_obj.text;
                                }
                            }
                        }

                        if (null != url) {
                            String new_path = amgr.getFilePath(url);
                            File file = new File(f.filePath);
                            boolean bRet = file.renameTo(new File(new_path));
                            if (!bRet) {
                                file.delete();
                            }
                        } else {
                            FileUtil.deleteFileSilently(f.filePath);
                        }
                    } else {
                        FileUtil.deleteFileSilently(f.filePath);
                    }
                    break;
                }
            }
        } catch (SecurityException e) {
        }
        // Clearing the drafts means the next publish of this note builds a fresh file list.
        NoteDraftFileDao.clearNoteDraftFiles(mNote.id);
        // 101 is sent only after a full success, which separates it from the 100 sent before
        // cleanup.
        broadcastProgress(101);  // SUCCESS and NOT partially finished
    }
	
	/**
	 * Recomputes sizes for a resume from the files currently on disk; a missing file counts as 0
	 * bytes.
	 */
	private void buildFileSizeMap() {
		if (mLocalFiles == null || mLocalFiles.size() <= 0) {
			return;
		}
		mFileSizeOffsetMap.clear();
		mTotalFileSize = 0;
		for (NoteDraftFile file : mLocalFiles){
			File tempFile = new File(file.filePath);
			long offset = tempFile.length();
			mFileSizeOffsetMap.put(String.valueOf(file.fileIndex), offset);
			mTotalFileSize += offset;
		}
	}

    /**
     * Save local file list to DB & local map, so as to resume from interruption
     */
    private List<NoteDraftFile> buildLocalFileList() {
        List<NoteDraftFile> localList = new ArrayList<NoteDraftFile>();
        // Indices are handed out in list order, voice first and then the video or the images, so
        // fileIndex equals the list position the resume logic relies on.
        int uploadFileIndex = 0;
		mFileSizeOffsetMap.clear();
		mTotalFileSize = 0;
        
        // 录制的语音留言
        if (mNote.voicePath != null && mNote.voicePath.length()>0) {
            NoteDraftFile f = new NoteDraftFile();
			f.noteId = mNote.id;
			f.fileType = 97;
			f.fileIndex = uploadFileIndex++;
			f.filePath = mNote.voicePath;
            f.len = mNote.len;
            
            NoteDraftFileDao.insertNoteDraftFile(f);
            localList.add(f);

			File file = new File(mNote.voicePath);
			long offset = file.length();
			mFileSizeOffsetMap.put(Integer.toString(f.fileIndex),offset);

			mTotalFileSize += offset;
        }

        if (mNote.noteType == 10) {  // 录制的视频
            // A video note with a null image list or more than one entry is rejected.
            if (mNote.images == null || mNote.images.size() > 1) {
                throw new XddException(20004, "Multiple videos");
            }

            NoteDraftFile f = new NoteDraftFile();
			f.noteId = mNote.id;
			f.fileType = 118;
            f.fileIndex = uploadFileIndex++;
            f.filePath = mNote.images.get(0).url;
            f.picWidth=mNote.images.get(0).picWidth;
            f.picHeight=mNote.images.get(0).picHeight;
            
            NoteDraftFileDao.insertNoteDraftFile(f);
            localList.add(f);

			File file = new File(f.filePath);
			long offset = file.length();
			mFileSizeOffsetMap.put(Integer.toString(f.fileIndex),offset);
			mTotalFileSize += offset;
        } else if (mNote.images != null) {
            // One to MAX_IMAGE_COUNT images become draft files of type 105.
            if (mNote.images.size() > 0 && mNote.images.size() <= MAX_IMAGE_COUNT) {
                for (ImageUtil.Image e : mNote.images) {
                    NoteDraftFile f = new NoteDraftFile();
					f.noteId = mNote.id;
					f.fileType = 105;
					f.fileIndex = uploadFileIndex++;
					f.filePath = e.url;
					f.picWidth=e.picWidth;
					f.picHeight=e.picHeight;
                    
                    NoteDraftFileDao.insertNoteDraftFile(f);
                    localList.add(f);
					File file = new File(f.filePath);
					long offset = file.length();
					mFileSizeOffsetMap.put(Integer.toString(f.fileIndex),offset);
					mTotalFileSize += offset;
                }
            } else if (mNote.noteType == 2 && mNote.images.size() == 0 || mNote.images.size() > MAX_IMAGE_COUNT) {
                throw new XddException(20004, "No image file. or More than 10 files.");
            }
        }
        
        return localList;
    }
    
    /**
     * Entries without upResult, or whose upResult is not valid JSON, are left out; the JSON array
     * string is set on the note and saved to the database.
     */
    private void updateNoteAttachments() {
        JSONArray uploadedAttachments = new JSONArray();
        for (NoteDraftFile f : mLocalFiles) {
            if (f.upResult == null) {
                continue;
            }
            try {
                JSONObject obj = new JSONObject(f.upResult);
                uploadedAttachments.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String newAttachments = uploadedAttachments.toString();
        mNote.attachments = newAttachments;
        NoteDao.updateAttachments(mNote.id, newAttachments);
    }

    private class FileUploadingProgressListener implements AbstractProtocol.ProgressListener {
        
        private long lastUpdated = 0;
        private long totalSize;
        private long startOffset;
        
        public FileUploadingProgressListener(String key) {
			   totalSize = mFileSizeOffsetMap.get(key).longValue();
			   startOffset = mUploadedSize;
        }

        @Override
        public void onProgressChanged(int prog) {

            long currTime = System.currentTimeMillis();
            // Broadcasts at most once per 100 ms; the first call always passes because lastUpdated
            // starts at 0.
            if (currTime - lastUpdated > 100) {
                // For example, a start of 300 bytes, a 600-byte file at 50% and a 1200-byte total
                // give 600 bytes, which is 50%.
                long currSize = startOffset + ((totalSize * prog) / 100);
                int progressPct = (int) (currSize * 100 / mTotalFileSize );
                broadcastProgress(progressPct);

                lastUpdated = currTime;
			}
		}

	}
}
