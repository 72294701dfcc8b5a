/*
 * Keeps one static socket shared by all callers for a line-based exchange: connect opens it,
 * sendRequest writes one line and reads one line back, and close shuts it. connect must succeed
 * before the other two are used.
 */
package com.lanvitia.download;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SocketConnection {	
	static Socket socket;
    /**
     * Returns null when the host is unknown or the connection fails, and the static field then
     * keeps whatever socket it held before.
     */
    static public Socket connect(String login_address, int login_port) {
        try {
			socket = new Socket(login_address, login_port);		
			System.out.println("Client is created! "+ "site:"+ login_address+" port:"+login_port);
		} catch (UnknownHostException e) {
			Log.d("Voice", "----------------------!!!!!!!!!!!!!!!!!!!Errorrrrrrrrrrrrrrrrrrrrrrrrrrr111111");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.d("Voice", "----------------------!!!!!!!!!!!!!!!!!!!Errorrrrrrrrrrrrrrrrrrrrrrrrrrr222222");
			e.printStackTrace();
			return null;
		}
		return socket;
    }
    /**
     * Blocks until the peer sends a full line, and returns null on an I/O error or when the peer
     * closes first.
     */
    static public String sendRequest(String request){
    	BufferedReader req;
    	PrintWriter wordrequest;
    	String result = null;
		try{
		 req = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		 wordrequest = new PrintWriter(socket.getOutputStream());		 
		 wordrequest.println(request);
		 wordrequest.flush();
		 result = req.readLine();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		return result;
    }
    static public void close() {
    	try {
			socket.close();		
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
