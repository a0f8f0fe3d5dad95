/*
 * Saves a Bitmap as a JPEG in a named folder under the public Pictures directory and registers it
 * with MediaStore so gallery apps can find it. save builds the path, writes the file and then
 * calls addGallery, which reads the path from the shared fileFullPath field, so addGallery only
 * makes sense after save has set it. Storage checks require external storage to be mounted and
 * both readable and writable.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ContentImageManager {
	/**
	 * Set by save and read by addGallery; it holds the path of the most recent save.
	 */
	private String fileFullPath ;
	private Context mContext;
	
	public ContentImageManager(Context context){
		mContext = context;
	}
		
	/**
	 * Example: contentId 7 with folderName "x" writes Pictures/x/content7.jpg at JPEG quality 100.
	 * Failures are only logged, and nothing is returned.
	 */
	public void save(int contentId,Bitmap shareImage,String folderName) {
		// When storage is unavailable, nothing is written and only an error is logged.
		if(canUseExternalStorage()){
	        File saveDir = getSdStorageDir(folderName);
	        String fileName = getFileName(contentId);
			fileFullPath = saveDir.getAbsolutePath() + "/" +fileName;

	        // addGallery runs only after the file was written, and the stream is closed either way.
	        try (FileOutputStream fos = new FileOutputStream(fileFullPath)) {
				
				//書き出し
				shareImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				// わりとある一般的なギャラリーアプリで遷移できるようにするため
				addGallery(fileName);
	        } catch (Exception e){
	        	Log.e("Error", ""+e.toString());
	        }
		}else{
			Log.e("Error", "Can't use SD Card");
		}
	}
	
	// MediaProviderへの格納(ギャラリーアプリへの遷移用)
	private void addGallery(String fileName){
		try{
			ContentValues values = new ContentValues();
			ContentResolver contentResolver = mContext.getContentResolver();
	
			values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
			values.put(MediaStore.Images.Media.TITLE,fileName);
			// Records the absolute file path in the DATA column so the entry points at the file
			// just written.
			values.put(MediaStore.Images.Media.DATA, this.fileFullPath);
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}catch (Exception e){
			Log.e("Error", ""+e);
		}
	
	}
	
	private String getFileName(int fileId){
		return "content"+Integer.toString(fileId)+".jpg";
	}
	
	private File getSdStorageDir(String folderName) {
        // Get the directory for the user's public pictures directory. 
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), folderName);
        if (!file.exists()) {
            // A failed mkdirs is only logged; the FileOutputStream in save then fails and its
            // exception is caught there.
            if (!file.mkdirs()) {
            	Log.e("Error","Directory not created");
            }
        }
        return file;
    }
	
	public boolean canReadExternalStorage(){
		String state = Environment.getExternalStorageState();
		// Anything other than MEDIA_MOUNTED, including read-only mounts, counts as unreadable
		// here.
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}else{
			if(Environment.getExternalStorageDirectory().canRead()){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public boolean canWriteExternalStorage(){
		String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}else{
			if(Environment.getExternalStorageDirectory().canWrite()){
				return true;
			}else{
				return false;
			}
		}		
	}
	
	/**
	 * Both checks read the storage state separately, so the state is sampled twice.
	 */
	public boolean canUseExternalStorage(){
		return (canReadExternalStorage() && canWriteExternalStorage());
	}
}
