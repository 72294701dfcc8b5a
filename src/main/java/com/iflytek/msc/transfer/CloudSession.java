/*
 * Cloud transfer session that runs one login, upload, download or search through TransferHelper.
 * Each startX method stores its inputs and parameters, then calls start2. In process, init
 * advances to start, and start performs the chosen operation, hands any result to the listener's
 * onData and begins exit. markExited reports the end to the listener unless the caller requested
 * the exit.
 */
package com.iflytek.msc.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.msc.session.SpeechSession;
import com.iflytek.param.Params;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;

import java.io.UnsupportedEncodingException;

public class CloudSession extends SpeechSession {
	//操作
	enum Operation {
		login,
		upload,
		download,
		search,
	}
	
	private String searchKeyword = "";

	private Operation operation = Operation.upload;
	private byte data[] = null;
	private String fileName = "";
	
	private String userName = "";
	private String password = "";
	private TransferHelper helper = new TransferHelper(); 
	//结果监听器
	private SpeechListener listener = null;
	public CloudSession(Context context) {
		super(context);
	}

	@Override
	protected void process() throws SpeechError, UnsupportedEncodingException, InterruptedException {
		// Each call handles one step: the init branch only advances the status, and the work
		// happens on a later call once the status is start.
		if(status == Status.init) {
			//初始化
			setStatus(Status.start);
		} else if(status == Status.start) {
			//开始
			byte result[] = null;
			
			if(operation == Operation.login) {
				//登录
				TransferHelper.login(context, userName, password, getParams());
			} else if(operation == Operation.upload) {
				// Null or empty upload data, like an empty search keyword below, fails with code
				// 13 before any TransferHelper call is made.
				if(data != null && data.length > 0) {
					result = helper.upload(context, fileName, data, getParams());
				} else {
					throw new SpeechError(13, 30000);
				}
				
			} else if(operation == Operation.download) {
				result = helper.download(context, getParams());
			} else if(operation == Operation.search) {
				if(TextUtils.isEmpty(searchKeyword)) {
					throw new SpeechError(13, 30000);
				}
				
				result = helper.search(context, getParams(),searchKeyword);			
			}
						
			// A null result from upload, download or search becomes SpeechError 5, so onData is
			// only ever given non-null data.
			if(operation != Operation.login) {
				if(result == null) {
					throw new SpeechError(5, 30000);
				} else {
					if(listener != null) {
						listener.onData(result);
					}
				}
			}
			// After one pass the session heads to exiting, so repeated process calls do not repeat
			// the transfer.
			beginExit();
		}
		
		super.process();
	}

	public void startDownload(SpeechListener listener, String session) {
		this.listener = listener;
		setParam(session);
		this.operation = Operation.download;
		// Fields are set before start2 because, with "crt" false, the worker runs immediately on
		// this thread.
		this.start2();
	}
	
	public void startSearch(SpeechListener listener, String session, String keyword) {
		this.listener = listener;
		setParam(session);
		this.operation = Operation.search;
		this.searchKeyword = keyword;
		this.start2();
	}
	
	public void startLogin(SpeechListener listener, String userName, String password, Params params) {
		this.userName = userName;
		this.password = password;
		this.listener = listener;
		this.operation = Operation.login;
		// Login replaces the parameters through setParams, while the other start methods merge a
		// session string into the existing ones through setParam.
		this.setParams(params);
		this.start2();
	}
	
	public void startUpload(SpeechListener listener, String fileName, String session, byte[] data) {
		this.listener = listener;
		this.setParam(session);
		this.fileName = fileName;
		this.data = data;
		this.operation = Operation.upload;
		this.start2();
	}
	
	@Override
	protected void markExited() {
		super.markExited();
		// onEnd receives whatever the error field holds, and it is skipped when the session ended
		// through exit().
		if(listener != null && !exitRequested) {
			listener.onEnd(error);
		}
	}
}
