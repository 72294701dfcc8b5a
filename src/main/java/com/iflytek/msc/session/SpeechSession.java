/*
 * Base speech session driven by a status field: start2 sets the status to init and runs the
 * SessionWorker runnable, and process, which subclasses override, acts on the current status.
 * beginExit and markExited then move the session through exiting to exited. setStatus is
 * synchronized and stamps statusTime on each accepted change, and checkTimeout measures against
 * that time. exitRequested is volatile so that a caller's exit call is seen by the worker thread.
 */
package com.iflytek.msc.session;

import android.content.Context;
import android.os.SystemClock;

import com.iflytek.msc.log.DebugLog;
import com.iflytek.param.ParamConstants;
import com.iflytek.param.Params;
import com.iflytek.speech.SpeechError;

import java.io.UnsupportedEncodingException;

/**
 * 会话类，按状态驱动处理流程
 */
public class SpeechSession {

	/**
	 * 状态枚举
	 *
	 */
	public enum Status {
			idle,
			init,
			start,	
			recording,
			stoprecord,   //停止录音
			waitresult,  // 停止录音 后等待结果
			exiting,
			exited
		}

	//默认超时时间，毫秒
	protected int defaultTimeout = 30000;
	
	//是否播放录音
	protected boolean recordEnabled = true;
	
	//上下文
	protected Context context = null;
	
	//参数
	private Params params = new Params();
	
	//退出标志
	protected volatile boolean exitRequested = false;
	
	//当前状态
	protected volatile Status status = Status.idle;
	
	//状态开始时间
	protected long statusTime = 0;
	
	//当前超时时间
	protected int timeout = 20 * 1000;
	//错误信息
	protected SpeechError error = null;
	//处理线程
	private Runnable worker = new SessionWorker(this);
	
	public SpeechSession(Context context) {
		this.context = context;
		exitRequested = false;
	}
	
	//超过指定时长则抛出超时错误
	public static void checkTimeout(long statusTime, int timeout) throws SpeechError {
		// Uses the monotonic elapsedRealtime clock. For example, with statusTime 1000 and timeout
		// 20000, a check at 21000 passes and a check at 21001 throws.
		if(SystemClock.elapsedRealtime() - statusTime > timeout) {
			throw new SpeechError(2, 30000);
		}
	}
	
	protected void process() throws SpeechError, UnsupportedEncodingException, InterruptedException {
		
	}

	protected void setParams(Params params) {
		this.params = params.copy();
	}
	
	protected synchronized void setStatus(Status status) {
	    DebugLog.log("curStatus=" + this.status + ",setStatus=" + status);
	    
		// Exited is terminal and exiting may only advance to exited, so a late setStatus from the
		// worker cannot revive a session after exit; rejected calls also leave statusTime
		// unchanged.
		if(this.status == Status.exited 
				|| (this.status == Status.exiting && status != Status.exited)) {
			return;
		}
		
		DebugLog.log("setStatus success=" + status);
	    
		this.status = status;
		this.statusTime = SystemClock.elapsedRealtime();
	}
	
	protected void setParam(String session) {
		params.putParams(session, ParamConstants.SEPARATOR);
	}
	
	protected void markExited() {
		setStatus(Status.exited);
	}
	
	public void exit() {
		// The flag is set before the status changes, so CloudSession.markExited can see the caller
		// exited on its own and skip onEnd.
		exitRequested = true;
		beginExit();
	}
	
	protected synchronized void beginExit() {
		DebugLog.log(getClassName() + " exit called");
		setStatus(Status.exiting);	
	}
	
	protected synchronized Status getStatus() {
	    DebugLog.log("getStatus =" + status);
	    
		return status;
	}
		
	public Params getParams() {
		return params;
	}
	
	protected void start2() {
		setStatus(Status.init);
		// With "crt" true, which is the default, the worker gets its own thread; otherwise it runs
		// on the caller's thread, and start2 returns only after the worker returns.
		if(params.getBoolean("crt", true))
			new Thread(worker).start();
		else
			worker.run();
	}
	
	protected void loadParams() {
		// The current timeout of 20000 is kept when "timeout" is absent, while recordEnabled falls
		// back to false even though the field starts as true.
		timeout = params.getInt("timeout", timeout);
		recordEnabled = params.getBoolean("plr", false);		
	}
	
	protected String getClassName() {
		return getClass().toString();
	}
}
