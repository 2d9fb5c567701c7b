/*
 * Keeps one classic SPP connection per device address and forwards its events to JS callbacks, all
 * delivered on the UI thread through the module set by init. connect creates and caches an
 * SppDevice whose callbacks report state changes and received bytes as hex. sendData queues a
 * command when a callback is given, and processWriteData later matches it against the hex of the
 * bytes the device reports as written, calling the callback once. The connection callback fires
 * only once, while the message and state callbacks stay alive.
 */
package com.melvelin.uniplugin_btnotify;

import com.galvozo.utils.ParserUtils;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.melvelin.models.SppDevice;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SppDeviceConnectionManager {
	private UniJSCallback _jsOnceConnectionCallback = null;
	private UniJSCallback _jsMessageCallback = null;
	private UniJSCallback _jsStateChangedCallback = null;
	/**
	 * Address to device, filled by connect and emptied by disconnect and destroy.
	 */
	private Hashtable<String, SppDevice> _sppDeviceDict = null;
	/**
	 * Commands waiting for their write confirmation, in the order they were sent.
	 */
	private List<SendCommand> _sendDataCache = null;
	
	private WXModule _wxModule = null;
	
	public SppDeviceConnectionManager() {
		_sppDeviceDict = new Hashtable<>();
		// sendData adds on the JS thread while write confirmations are matched on the device thread
		_sendDataCache = new CopyOnWriteArrayList<>();
	}
	
	/**
	 * Must run before any callback can fire, because invokeOnUiThread drops every call while
	 * _wxModule is null.
	 */
	public void init(WXModule module) {
		_wxModule = module;
	}
	
	public void destroy() {
		for (Enumeration<SppDevice> d = _sppDeviceDict.elements(); d.hasMoreElements() ;) 
		{
			d.nextElement().release();
		}
		_sppDeviceDict.clear();
	}
	
	/**
	 * Replaces both long-lived callbacks; passing null stops those events from being sent.
	 */
	public void registerListener(UniJSCallback messageCallback, UniJSCallback stateChangedCallback) {
		_jsMessageCallback = messageCallback;
		_jsStateChangedCallback = stateChangedCallback;
	}
	
	/**
	 * A null callback makes the call do nothing at all. An address already connected is answered
	 * at once with state 1, and a known but disconnected device is reused and reconnected without
	 * new callbacks.
	 */
	public void connect(final String deviceAddress, UniJSCallback callback) {
		if(callback == null)
			return;
		
		//记住当前触发的回调
		_jsOnceConnectionCallback = callback;
		
		SppDevice device = _sppDeviceDict.get(deviceAddress);
		if(device != null) {
			if(device.isConnected()) {
				invokeStateChange(Helper.makeSppConnectionResult(1, deviceAddress).toString());
				return;
			}
		} else {
			device = new SppDevice(deviceAddress);
			device.setConnectionStateCallback(new SppDevice.ConnectionStateCallback() {
				@Override
				public void onDisconnected() {
					invokeStateChange(Helper.makeSppConnectionResult(0, deviceAddress).toString());
				}
				
				@Override
				public void onConnected() {
					invokeStateChange(Helper.makeSppConnectionResult(1, deviceAddress).toString());
				}
			});
			
			device.setDataDelegate(new SppDevice.DataDelegate() {
				@Override
				public void onReceiveData(byte[] data) {
					invokeReceiveData(1, deviceAddress, data);
				}
			    
			    @Override
				public void onWriteData(byte[] data) {
					processWriteData(deviceAddress, data);
				}
			});
			// Stored before sppConnect, so sendData and disconnect find the device while the
			// connection is still in progress.
			_sppDeviceDict.put(deviceAddress, device);
		}
		
		device.sppConnect();
	}
	
	public void disconnect(String deviceAddress) {
		SppDevice device = _sppDeviceDict.get(deviceAddress);
		if(device == null)
			return;
		
		// Removing the entry before release means a later connect builds a new device with fresh
		// callbacks.
		_sppDeviceDict.remove(deviceAddress);
		
		// Every pending command for the address is dropped; the loop walks a snapshot of the list.
		for (SendCommand command : _sendDataCache) {
			if(command.DeviceAddress.equals(deviceAddress)) {
				_sendDataCache.remove(command);
			}
		}
		device.release();
	}
	
	/**
	 * An unknown address drops the data silently, and no callback is invoked. Without a callback
	 * the data is sent but not tracked.
	 */
	public void sendData(String deviceAddress, String data, UniJSCallback callback) {
		SppDevice device = _sppDeviceDict.get(deviceAddress);
		if(device == null)
			return;
		
		if(callback != null) {
			_sendDataCache.add(new SendCommand(deviceAddress, data, callback));
		}
		device.send(ParserUtils.toByteArray(data));
	}
	
	class SendCommand {
		String DeviceAddress, Data;
		UniJSCallback Callback;
		
		SendCommand(String deviceAddress, String data, UniJSCallback callback) {
			DeviceAddress = deviceAddress;
			Data = data;
			Callback = callback;
		}
	}

	//调用JS事件
	
	private void invokeStateChange(String jsonString) {
		// The first state change after connect, connected or disconnected, settles that connect
		// call, and the state callback also receives the same JSON.
		if(_jsOnceConnectionCallback != null) {
			invokeOnUiThread(_jsOnceConnectionCallback, jsonString, false);
			//使用一次即丢弃
			_jsOnceConnectionCallback = null;
		}
		
		if(_jsStateChangedCallback == null)
			return;
		
		invokeOnUiThread(_jsStateChangedCallback, jsonString, true);
	}
	
	private void invokeReceiveData(final int code, final String deviceAddress, byte[] data) {
		if(_jsMessageCallback == null)
			return;

		final JSONObject jsonObject = Helper.makeSppData(code, deviceAddress, ParserUtils.bytesToHex(data, false));
		invokeOnUiThread(_jsMessageCallback, jsonObject.toString(), true);
	}
	
	/**
	 * Only a stored command whose Data equals the hex text of the written bytes matches, and only
	 * the oldest match for the address is answered. For example, two identical sends are confirmed
	 * one per write, oldest first. Writes with no match are ignored.
	 */
	private synchronized void processWriteData(final String deviceAddress, byte[] data) {
		String strData = ParserUtils.bytesToHex(data, false);
		SendCommand findCommand = null;
		for (SendCommand command : _sendDataCache) {
			if(command.DeviceAddress.equals(deviceAddress) && command.Data.equals(strData)) {
				String retMsg = Helper.makeSppData(0, deviceAddress, strData).toString();
				invokeOnUiThread(command.Callback, retMsg, false);
				findCommand = command;
				break;
			}
		}
		if(findCommand != null)
			_sendDataCache.remove(findCommand);
	}
	
	/**
	 * keep chooses invokeAndKeepAlive for repeated events and invoke for one-time replies.
	 */
	private void invokeOnUiThread(final JSCallback jsCallback, final String data, final boolean keep) {
		if(_wxModule == null || jsCallback == null)
			return;

		_wxModule.mUniSDKInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(keep)
					jsCallback.invokeAndKeepAlive(data);
				else
					jsCallback.invoke(data);
			}
		});
	}
}
