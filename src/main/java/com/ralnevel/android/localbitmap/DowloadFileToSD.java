/*
 * Downloads one URL into a local file on whatever thread runs it, reporting integer percentages
 * and a final success flag through Callback along with the id and paths given at construction.
 */
package com.ralnevel.android.localbitmap;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DowloadFileToSD implements Runnable {

	private String url;
	private String localFilePath;
	private Callback callback;
	private int id;
	
	public interface Callback
	{
		public void onProgress(int id, int progress);
		public void onDowload(boolean success, int id, String url, String localFilePath);
	}
	
	
	public DowloadFileToSD(int id, String url, String localFilePath, Callback callback)
	{
		this.id = id;
		this.url = url;
		this.localFilePath = localFilePath;
		this.callback = callback;
	}
	@Override
	public void run() {

		boolean success = false;
		// A null or empty URL skips the transfer, but onDowload is still called with success
		// false.
		if(!TextUtils.isEmpty(url))
		{
			int count;
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			int progress = -1;
				try{
				URL u = new URL(url);
				HttpURLConnection con = (HttpURLConnection) u.openConnection();
				con.setConnectTimeout(10 * 1000);
				con.setReadTimeout(15 * 1000);
				
				if(con != null)
				{
					long contentLength = con.getContentLength();
									
					in = new BufferedInputStream(con.getInputStream(), 6000);
					out = new BufferedOutputStream(new FileOutputStream(localFilePath));

					byte data[] = new byte[1024];
					long total = 0;

					while ((count = in.read(data)) > 0) {

						// Bytes are counted only when a callback exists, since nothing else uses
						// the total.
						if(callback != null) {
							total += count;
							
							// The percentage uses the reported Content-Length. With 2048 bytes
							// read in two 1024-byte chunks, the first chunk gives 50, which is
							// only recorded because progress is still -1, and the second reports
							// 100.
							int currentProgress = (int) (total * 100 / contentLength);
							if (currentProgress > progress) {
								if(progress != -1)
									callback.onProgress(id, currentProgress);

								progress = currentProgress;
							}
						}


						out.write(data, 0, count);

					}
					out.flush();

					// success is set only after every chunk is written and flushed; any exception
					// leaves it false.
					success = true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
			}
			finally{
				if(in != null)
				{
					try{
						in.close();
					}
					catch(Exception e){}
				}
				if(out != null)
				{
					try{
						out.close();
					}
					catch(Exception e){}
				}
			}
		}

		if(callback != null)
			callback.onDowload(success, id, url, localFilePath);
		
	}

}
