package at.drei.cloud.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;
import at.drei.cloud.data.DreiCloudDatabase;
import at.drei.cloud.data.dao.DownloadDataDao;
import at.drei.cloud.data.dao.NodeDataDao;
import at.drei.cloud.model.DownloadData;
import at.drei.cloud.model.NodeData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Caches downloaded files under filesDir/downloads, named by node id. A file is kept only if it
 * matches the hash stored for its node; then the node is marked completed and its tags are sent to
 * PlayerService.
 */
public class CacheWriter {
    private Context mContext;
    private NodeDataDao mNodeDao;
    private DownloadDataDao  mDownloadDao;

    public CacheWriter(Context context) {
        mContext = context;
        final DreiCloudDatabase db = ((DreiCloudApplication) context.getApplicationContext()).getDatabase();
        this.mNodeDao = db.nodeDataDao();
        mDownloadDao = db.downloadDataDao();
    }
    /**
     * write file from byte array
     * @param nodeId Node Id of file to write on disk
     * @param data byte array of data to write to disk
     */
    public void writeToCache(final long nodeId, final byte[] data) {
        // A null or empty array writes nothing and starts no thread, so no file and no DB change
        // appear.
        if (data == null || data.length == 0) return;
        final File path = new File(mContext.getFilesDir().getAbsolutePath() + "/downloads");

        final File file = new File(path,  Long.toString(nodeId));
        final long bytesTotal = data.length;
        // The write, hash check, DB update and tag lookup all run on this new thread, so the
        // method returns before the file exists.
        Thread thread = new Thread(new Runnable() {

             public void run() {
                 try {
                     Log.i("CacheWriter", "write file " + nodeId);
                     // This overwrites any earlier file for the same node. An IOException here, or
                     // from write, reaches the catch below.
                     OutputStream out = new FileOutputStream( file.getAbsolutePath() );
                     try {
                         out.write(data);
                     } finally {
                         out.close();
                     }
                     checkFile(nodeId, file, bytesTotal);

                 } catch (IOException e) {
                     e.printStackTrace();
                     // A failed write removes whatever part reached the disk. The log says whether
                     // that deletion worked.
                     Log.e("CacheWriter", "failed to write " + nodeId + " ->" + (deleteFileFromCache(nodeId)?"":"not ") +"deleted");
                 }

             }
        });
        thread.start();


    }

    /**
     * compare the md5 hash of the file to the hash in the db
     * @param nodeId node id of the file on disk
     * @param file file on disk to compare hashes
     * @param bytesTotal the length of the file on disk
     */
    private void checkFile(long nodeId, File file, long bytesTotal) {
        compareMd5(nodeId, file, getMd5fromDb(nodeId), bytesTotal);
    }

    /**
     * delete a file from disk
     * @param nodeId id of node to be deleted
     * @return true if deletion successful
     */
    private boolean deleteFileFromCache(long nodeId) {

        final File path = new File( mContext.getFilesDir().getAbsolutePath() + "/downloads" );

        final File file = new File(path,  Long.toString(nodeId));

            // Returns false when there is no such file, so callers cannot tell "absent" from
            // "could not delete".
            return file.delete();

    }

    /**
     * Returns null when the node is not in the DB, the cached file is absent, or the retriever
     * rejects the path. Any non-null HAS_AUDIO or HAS_VIDEO value counts as true.
     */
    public MetaTags fetchTags(long nodeId) {
        if (!isInDB(nodeId)) return null;
        final File path = new File(mContext.getFilesDir().getAbsolutePath() + "/downloads");

        File file = new File(path,  Long.toString(nodeId));
        if (!file.exists()) {
            return null;
        }
        final String targetPath = file.getAbsolutePath();

        final MediaMetadataRetriever mmrRetriever = new MediaMetadataRetriever ();
        try {
            mmrRetriever.setDataSource(targetPath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            try { mmrRetriever.release(); } catch (IOException ex) { ex.printStackTrace(); }
            return null;
        }
        MetaTags result = new MetaTags();
        result.title = mmrRetriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = mmrRetriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = mmrRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.picture = mmrRetriever.getEmbeddedPicture();
        String audio = mmrRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        result.hasAudio = audio != null;
        String video = mmrRetriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        result.hasVideo = video != null;
        Log.d("CacheWriter", "title " + result.title + " artist " + result.artist);
        Log.d("CacheWriter", "audio " + audio + " video " + video);
        // release() declares IOException from API 29 on.
        try { mmrRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        return result;
    }

    /**
     * Sends the META_DATA intent only when tags could be read. Otherwise PlayerService is not
     * told.
     */
    private void updateTags(long nodeId) {
        MetaTags tags = fetchTags(nodeId);
        if (tags == null) {
            return;
        }
        Log.d("CacheWriter", "inform service");
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("at.drei.cloud.event.META_DATA");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("TITLE", tags.title);
        intent.putExtra("ARTIST", tags.artist);
        intent.putExtra("ALBUM", tags.album);
        intent.putExtra("PICTURE", tags.picture);
        mContext.startService(intent);
    }

    /**
     * compare md5 hash of a file on disk to the given string
     * @param nodeId id of the file on disk
     * @param file file to be compared
     * @param md5 md5 hash to compare file
     * @param bytesTotal length of file to check
     */
    private void compareMd5(long nodeId, File file, String md5, long bytesTotal) {
        // A hash mismatch deletes the file, so only verified files stay under downloads and get
        // marked completed.
        if (MD5.checkMD5(md5, file)) {
            Log.v("MD5", "valid file " + nodeId);
            notifyStateCompleted(nodeId, bytesTotal);
            updateTags(nodeId);
        } else {
            Log.i("CacheWriter", nodeId + " " + (deleteFileFromCache(nodeId)?"":"not ") + "deleted");
        }
    }

    /**
     * update db state with STATE_COMPLETED -> File is cached
     * @param nodeId id of file on disk
     * @param bytesTotal length of file
     */
    private void notifyStateCompleted(final long nodeId, final long bytesTotal) {
        // The DB update runs on yet another thread, so updateTags below may run before the
        // completed state is stored.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                DownloadData download = new DownloadData();
                download.setId(nodeId);
                // Stored in seconds, for example 12345 ms becomes 12.
                download.setCreatedAt(System.currentTimeMillis() / 1000);
                download.setStatus(5);
                // The whole array was written, so bytes read equals bytes total.
                download.setBytesRead(bytesTotal);
                download.setBytesTotal(bytesTotal);
                mDownloadDao.insert(download);
                NodeData node = mNodeDao.getNode(nodeId);
                node.setDownloadStatus(5);

                mNodeDao.update(node);
            }

        });
        thread.start();
    }


    /**
     * fetch md5 hash from db
     * @param nodeId id of file in db
     * @return md5 hash of file
     */
    private String getMd5fromDb(final long nodeId) {
        BlockingResult<NodeData> r = new BlockingResult<NodeData>() {
            @Override
            public NodeData query() {
                return mNodeDao.getNode(nodeId);
            }
        };

        r.execute();
        NodeData node = r.get();
        // A node missing from the DB yields a null hash for the comparison.
        if (node != null) {
            return node.getHash();
        } else {
            return null;
        }
    }
    /**
     * Check to see if a file is in the DB
     * @param nodeId id of file to check
     * @return if file exists
     */
    private boolean isInDB(final long nodeId) {
        BlockingResult<NodeData> r = new BlockingResult<NodeData>() {
            @Override
            public NodeData query() {
                return mNodeDao.getNode(nodeId);
            }
        };

        r.execute();
        NodeData node = r.get();
        if (node != null) {
            return true;
        } else {
            return false;
        }
    }
}
