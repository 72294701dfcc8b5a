/*
 * Sends UPnP AV control actions to a media renderer through Cling's control point and relays
 * results to an Android Handler as Messages. Each action method checks its arguments and that the
 * service description declares the named action, then builds a Cling callback and executes it
 * asynchronously, so the method returns before the renderer answers. Query replies and evented
 * changes arrive on Cling threads and are posted to the caller's Handler, with one message code
 * for each kind of value. subscribeRendererEvents opens a GENA subscription whose LastChange
 * events go through dispatchLastChange, and it reports expiry so the caller can subscribe again.
 */
package com.lanvitia.upnp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.teleal.cling.support.avtransport.lastchange.AVTransportVariable;
import org.teleal.cling.support.lastchange.EventedValue;
import org.teleal.cling.support.lastchange.LastChange;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;
import org.teleal.cling.support.renderingcontrol.lastchange.ChannelMute;
import org.teleal.cling.support.renderingcontrol.lastchange.ChannelVolume;
import org.teleal.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.teleal.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

public final class RendererControl {
	/**
	 * dispatchLastChange compares these ids case-insensitively with the evented service's id; they
	 * are non-final statics, so reassigning one changes which events get parsed.
	 */
	public static String avTransportServiceName = "AVTransport";
	public static String renderingControlServiceName = "RenderingControl";
	public static String connectionManagerServiceName = "ConnectionManager";
	/**
	 * Asks the renderer to load uri as its current media; any null argument makes this a silent
	 * no-op, and success is never reported back.
	 */
	public static void setAVTransportUri(AndroidUpnpService service, Service avTransportService, String uri) {
		if (service == null) {
			return;
		}
		if (avTransportService == null) {
			return;
		}
		if (uri == null) {
			return;
		}
		// A missing action is logged and dropped here, so no invocation goes out for an action the
		// device's description does not list.
		Action setAVTransportUriAction = avTransportService.getAction("SetAVTransportURI");
		if (setAVTransportUriAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "SetAVTransportURI");
			return;
		}
		SetAVTransportURI mSetAVTransportURI = new SetAVTransportURI(avTransportService, uri) {

			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				// Failure is only logged with the action name and message; the caller gets no
				// signal.
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}

		};
		service.getControlPoint().execute(mSetAVTransportURI);

	}

	/**
	 * Sends Play with the same guard-then-execute pattern; like the other transport commands here,
	 * it returns nothing to the caller.
	 */
	public static void play(AndroidUpnpService service, Service avTransportService) {
		if (service == null) {
			return;
		}
		if (avTransportService == null) {
			return;
		}
		Action playAction = avTransportService.getAction("Play");
		if (playAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "Play");
			return;
		}
		Play mPlay = new Play(avTransportService) {

			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}
		};
		service.getControlPoint().execute(mPlay);

	}

	/**
	 * Sends Pause to the AVTransport service; a renderer that does not declare Pause causes only a
	 * log line.
	 */
	public static void pause(AndroidUpnpService service, Service avTransportService) {
		if (service == null) {
			return;
		}
		if (avTransportService == null) {
			return;
		}
		Action pauseAction = avTransportService.getAction("Pause");
		if (pauseAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "Pause");
			return;
		}
		Pause mPause = new Pause(avTransportService) {

			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}
		};
		service.getControlPoint().execute(mPause);

	}

	/**
	 * Sends Stop; null arguments or an undeclared Stop action end the call without sending
	 * anything.
	 */
	public static void stop(AndroidUpnpService service, Service avTransportService) {
		if (service == null) {
			return;
		}
		if (avTransportService == null) {
			return;
		}
		Action stopAction = avTransportService.getAction("Stop");
		if (stopAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "Stop");
			return;
		}
		Stop mStop = new Stop(avTransportService) {

			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}
		};
		service.getControlPoint().execute(mStop);

	}

	/**
	 * target goes to Cling's Seek unchanged; unlike uri in setAVTransportUri, it is not
	 * null-checked here.
	 */
	public static void seek(AndroidUpnpService service, Service avTransportService, String target) {
		if (service == null) {
			return;
		}
		if (avTransportService == null) {
			return;
		}
		Action seekAction = avTransportService.getAction("Seek");
		if (seekAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "Seek");
			return;
		}
		Seek mSeek = new Seek(avTransportService, target) {

			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}
		};
		service.getControlPoint().execute(mSeek);

	}

	/**
	 * Polls the playback position and posts it later as a PositionInfo in msg.obj with code
	 * 0x1200007. On failure it only logs, including the response, and sends no message, so a
	 * caller waiting on the handler gets nothing.
	 */
	public static void getPositionInfo(AndroidUpnpService service, Service avTransportService, final Handler handler) {
		if (service == null) {
			return;
		}
		if (avTransportService == null) {
			return;
		}
		Action getPositionInfoAction = avTransportService.getAction("GetPositionInfo");
		if (getPositionInfoAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "GetPositionInfo");
			return;
		}
		GetPositionInfo mGetPositionInfo = new GetPositionInfo(avTransportService) {

			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",arg1=" + arg1 + ",message=" + arg2);
			}

			@Override
			public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
				Message msg = new Message();
				msg.what = 0x1200007;
				msg.obj = positionInfo;
				// sendMessage moves the result from Cling's callback thread onto the Handler's
				// looper thread, where the receiver can handle it.
				handler.sendMessage(msg);
			}
		};
		service.getControlPoint().execute(mGetPositionInfo);

	}

	/**
	 * Posts the mute flag, boxed in msg.obj, under 0x1200005, the same code dispatchLastChange
	 * uses for evented mute, so one handler branch serves both polled and evented values.
	 */
	public static void getMute(AndroidUpnpService service, Service renderingControlService, final Handler handler) {
		if (service == null) {
			return;
		}
		if (renderingControlService == null) {
			return;
		}
		Action getMuteAction = renderingControlService.getAction("GetMute");
		if (getMuteAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "GetMute");
			return;
		}
		GetMute mGetMute = new GetMute(renderingControlService) {

			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}

			@Override
			public void received(ActionInvocation actionInvocation, boolean currentMute) {
				Message msg = new Message();
				msg.what = 0x1200005;
				msg.obj = currentMute;
				handler.sendMessage(msg);
			}

		};
		service.getControlPoint().execute(mGetMute);

	}

	/**
	 * currentVolume is passed to Cling's SetVolume as given, without clamping here; no
	 * confirmation is posted, and any new level is seen only through getVolume or a LastChange
	 * event.
	 */
	public static void setVolume(AndroidUpnpService service, Service renderingControlService, int currentVolume) {
		if (service == null) {
			return;
		}
		if (renderingControlService == null) {
			return;
		}
		Action setVolumeAction = renderingControlService.getAction("SetVolume");
		if (setVolumeAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "SetVolume");
			return;
		}
		SetVolume mSetVolume = new SetVolume(renderingControlService, currentVolume) {
			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}
		};
		service.getControlPoint().execute(mSetVolume);

	}

	/**
	 * The volume travels in msg.arg1 rather than obj, under 0x1200004, which matches the evented
	 * volume message, so the handler reads arg1 in both cases.
	 */
	public static void getVolume(AndroidUpnpService service, Service renderingControlService, final Handler handler) {
		if (service == null) {
			return;
		}
		if (renderingControlService == null) {
			return;
		}
		Action getVolumeAction = renderingControlService.getAction("GetVolume");
		if (getVolumeAction == null) {
			Log.d("iHomeShared", "==>gain action error:" + "GetVolume");
			return;
		}
		GetVolume mGetVolume = new GetVolume(renderingControlService) {
			@Override
			public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
				Log.d("iHomeShared", "===>Action failure:name=" + arg0.getAction().getName() + ",message=" + arg2);
			}

			@Override
			public void received(ActionInvocation actionInvocation, int currentVolume) {
				Message msg = new Message();
				msg.what = 0x1200004;
				msg.arg1 = currentVolume;
				handler.sendMessage(msg);
			}

		};
		service.getControlPoint().execute(mGetVolume);

	}

	/**
	 * Returns null when either service is null; otherwise it returns the callback already
	 * executed, which is the handle for ending the subscription. The 600 is the requested duration
	 * in seconds, and renewal after expiry is left to the caller through the 0x1200006 message.
	 */
	public static SubscriptionCallback subscribeRendererEvents(AndroidUpnpService service, Service rendererService, final Handler handler) {
		SubscriptionCallback callback = null;
		if ((service != null) && (rendererService != null)) {
			callback = new SubscriptionCallback(rendererService, 600) {

				@Override
				public void established(GENASubscription sub) {
					System.out.println("Established: " + sub.getSubscriptionId());
				}

				@Override
				protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
				}

				@Override
				public void eventReceived(GENASubscription sub) {
					ServiceId serviceId = sub.getService().getServiceId();
					// Only the LastChange variable is read; it carries an XML event document of
					// changed variables, and any other evented variables are ignored.
					StateVariableValue stateVariableValue = sub.getCurrentValues().get("LastChange");
					if (stateVariableValue != null) {
						String lastChange = stateVariableValue.toString();
						Log.d("iHomeShared", "LastChange is: " + lastChange);// 这里的lastChange包含了当前服务的许多参数
						// The "Event" check screens out empty or non-event values before they
						// reach the parser.
						if (lastChange != null && lastChange.contains("Event")) {
							dispatchLastChange(serviceId, lastChange, handler);
						}
					}
				}

				@Override
				public void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
					Log.d("iHomeShared", "Missed events: " + numberOfMissedEvents);
				}

				@Override
				protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
					// Only EXPIRED is reported; other end reasons pass without a message, and the
					// ServiceId lets the caller choose which service to subscribe to again.
					if (reason == CancelReason.EXPIRED) {
						ServiceId serviceId = subscription.getService().getServiceId();
						Log.d("iHomeShared", "CancelReason.EXPIRED,Re subscription");
						Message msg = new Message();
						msg.what = 0x1200006;
						msg.obj = serviceId;
						handler.sendMessage(msg);
					}
				}
			};
			if (service != null) {
				service.getControlPoint().execute(callback);
			}
		}
		return callback;
	}

	@SuppressWarnings("unchecked")
	static void dispatchLastChange(ServiceId serviceId, String lastChange, Handler handler) {
		if (serviceId == null || lastChange == null) {
			return;
		}
		if (avTransportServiceName.equalsIgnoreCase(serviceId.getId())) {
			try {
				LastChange list = new LastChange(new AVTransportLastChangeParser(), lastChange);
				EventedValue<TransportState> tstate = list.getEventedValue(0, AVTransportVariable.TransportState.class);
				if (tstate == null) {
					return;
				}
				TransportState ts = tstate.getValue();
				if (ts == null) {
					return;
				}
				Message msg = new Message();
				msg.what = 0x120000B;
				// The state is posted as its string value, for example "PLAYING", in msg.obj under
				// 0x120000B.
				msg.obj = ts.getValue();
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.d("iHomeShared", "===>AVTransport LastChange error:" + e);
			}

		} else if (renderingControlServiceName.equalsIgnoreCase(serviceId.getId())) {
			try {
				LastChange list = new LastChange(new RenderingControlLastChangeParser(), lastChange);
				// Mute and volume are handled separately: an event with only a volume change, for
				// example, posts just one 0x1200004 message and no mute message.
				EventedValue<ChannelMute> mute = list.getEventedValue(0, RenderingControlVariable.Mute.class);
				if (mute != null) {
					ChannelMute cm = mute.getValue();
					if (cm != null) {
						Message msg = new Message();
						msg.what = 0x1200005;
						msg.obj = cm.getMute();
						handler.sendMessage(msg);
					}

				}

				EventedValue<ChannelVolume> volume = list.getEventedValue(0, RenderingControlVariable.Volume.class);
				if (volume != null) {
					ChannelVolume cv = volume.getValue();
					if (cv != null) {
						Message msg = new Message();
						msg.what = 0x1200004;
						msg.arg1 = cv.getVolume();
						handler.sendMessage(msg);
					}
				}

				// This logs even when neither value was found, showing null for each one that was
				// missing.
				Log.d("iHomeShared", "volume=" + volume + ",mute:" + mute);
			} catch (Exception e) {
				Log.d("iHomeShared", "===>RenderingControl LastChange error:" + e);
			}

		}
	}
}
