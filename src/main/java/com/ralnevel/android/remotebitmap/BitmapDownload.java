/*
 * Fetches one bitmap for a RemoteBitmapHandler, first trying a copy on the SD card when the
 * descriptor asks for it and otherwise downloading and decoding the URL. A fetched image goes into
 * the handler's bitmap cache under its URL and is optionally saved back to SD. The handler's
 * onDownload is then told the outcome, together with the descriptor and field index.
 */
package com.ralnevel.android.remotebitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownload  implements Runnable{
	
	protected String url;
	private RemoteBitmapHandler remoteBitmapHandler;
	private RemoteBitmapDescriptor descriptor;
	private int fieldIndex;
	
	
	public BitmapDownload(String path, RemoteBitmapHandler remoteBitmapHandler, RemoteBitmapDescriptor descriptor, int fieldIndex)
	{
		this.url = path;
		this.fieldIndex = fieldIndex;
		this.descriptor = descriptor;
		this.remoteBitmapHandler = remoteBitmapHandler;
	}
	
		
	
	
	 /**
	  * Write failures are ignored, so the caller gets no signal that the SD copy was not written.
	  * The copy is written under a temporary name and renamed once complete, so a reader never
	  * finds a half-written file.
	  */
	 private static void saveBitmap(Bitmap image, String strFilePath) {
	        // The thread id in the temporary name keeps two threads saving the same image from
	        // writing to the same temporary file.
	        File file = new File(strFilePath + "." + Thread.currentThread().getId() + ".tmp");
	        OutputStream fout = null;
	        try {
	            fout = new FileOutputStream(file);
	            image.compress(Bitmap.CompressFormat.PNG, 85, fout);
	            fout.flush(); 
	            fout.close();
	            file.renameTo(new File(strFilePath));
	           
	        } catch (Exception e) {
	            if (fout != null) {
	                try {
	                    fout.close();
	                } catch (Exception ignored) {
	                }
	            }
	            // On failure only the temporary file is removed, and the target path is left
	            // untouched.
	            file.delete();
	        }
	    }

	@Override
	public void run() {
		// A null or empty URL does nothing, and onDownload is not called either.
		if(this.url != null && this.url.length() > 0)
		{
			Bitmap bitmap = null;
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			boolean success = false;			
			StringBuffer localSDFilePath = null;
			int writeMemSize = 6000;
			
			
			if(EventEdgeApplication.isInDebug)
			 Log.d("Bitmap", ""+url);
			
				
			try{
				
				if(descriptor.saveToSD)
				{
					localSDFilePath = new StringBuffer();
										
					if(descriptor.path != null)
					{
						// The SD path is descriptor.path, a slash, then the URL's last segment. A
						// URL ending in img/a.png with path /sdcard/x gives /sdcard/x/a.png, and
						// with no path the result is just a.png.
						localSDFilePath.append(descriptor.path)
						.append("/");
					}
					
					localSDFilePath.
					append(url.substring(url.lastIndexOf('/') + 1));
					// A failed SD read leaves bitmap null, which falls through to the network
					// download.
					try {
						bitmap = loadImageFromSD(localSDFilePath.toString());
					} catch (Exception e) {
						
					}
				}
				
					if(bitmap == null)
					{
					
						HttpURLConnection ucon =	(HttpURLConnection)
									new URL(url).openConnection();
						
						ucon.setInstanceFollowRedirects(true);
						ucon.connect();
					
						in = new BufferedInputStream(ucon.getInputStream(), writeMemSize);
						// The whole response is buffered in memory in 6000-byte chunks before
						// decoding.
						ByteArrayOutputStream dataStream= new ByteArrayOutputStream();
						out = new BufferedOutputStream(dataStream, writeMemSize);
						byte[] buffer = new byte[writeMemSize];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
						out.flush();
						byte[] data = dataStream.toByteArray();
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if(bitmap == null)
						{
							// Undecodable data is turned into an exception, so it skips the cache
							// and ends with success false.
							throw new IOException("Downloaded data could not be decoded: " + url);
						}
						
						if(descriptor.saveToSD)
						{
							// Only freshly downloaded images are written to SD; one loaded from SD
							// is not saved again.
							saveBitmap(bitmap, localSDFilePath.toString());
						}
					}
					
				
				
				if(remoteBitmapHandler != null)
				{
					// Images from SD and from the network are both cached under the URL, not the
					// local path.
					remoteBitmapHandler.getBitmapCache().putImage(url, bitmap);
				}
				success = true;
				
				if(EventEdgeApplication.isInDebug)
					Log.d("Bitmap", "" + success + " : " +url);
		
	
			}
			catch(Exception e)
			{
				
			}
			finally{
				if(localSDFilePath != null)
				{
					localSDFilePath.setLength(0);
				}
				
				if(in != null)
				{
					try {
						in.close();
					} catch(Exception e) {
					}
				}
				
				if(out != null)
				{
					try {
						out.close();
					} catch(Exception e) {
					}
				}
			}
			
			// This runs after the streams are closed, on success or failure alike.
			if(remoteBitmapHandler != null)
			{
				remoteBitmapHandler.onDownload(this.url, success, descriptor, fieldIndex);
			}
			
		}
		
	}
	
	
	private Bitmap loadImageFromSD(String strFilePath)
	{
		final File file = new File(strFilePath);
		Bitmap bitmap = null;
	  	if(file.exists())
		{
			// decodeFile returns null when the file cannot be decoded, so callers get null for
			// both a missing file and an unreadable one.
			bitmap = BitmapFactory.decodeFile(strFilePath);
		}
		return bitmap;
	}
	

}
