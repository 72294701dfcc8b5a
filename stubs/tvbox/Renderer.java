/*
 * The TV box stand-in's UPnP MediaRenderer (see TvBox): AVTransport and RenderingControl on jUPnP,
 * bound to 127.0.0.1 through the app's UPnP stand-in (its configuration, registry, binder without
 * the event rate limit, and LastChange parsers). It plays nothing: Play fetches
 * the set URI over HTTP and counts the bytes, and the position runs on the clock while playing.
 */
package tvbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jupnp.UpnpService;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.teleal.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
/**
 * Renderer state (transport state, URI, metadata, duration, a play clock, volume, mute) sits in
 * fields guarded by the Renderer's monitor, which both service instances and a 250 ms timer lock.
 * Each change is written into the service's LastChange and fired to subscribers; the initial flag
 * keeps getters run for a new subscriber's first event out of the printed lines. The clock reads
 * as position plus the time since `since`, so Pause folds the elapsed time into position. Play
 * from STOPPED starts a background fetch that sets duration only if the URI is unchanged, and the
 * timer stops the track once the clock passes it.
 */
final class Renderer {
	private final TvBox tv;
	private final UpnpService upnp;
	final String udn = UUID.randomUUID().toString();
	private final Timer timer = new Timer("tvbox-renderer", true);
	private final LastChangeAwareServiceManager<Transport> transportManager;
	private final LastChangeAwareServiceManager<Rendering> renderingManager;

	private TransportState state = TransportState.NO_MEDIA_PRESENT;
	private String uri = "";
	private String metaData = "";
	private long duration;
	/** Position in ms when the clock last stopped, and when it started running (0: not running). */
	private long position, since;
	private long volume = 50;
	private boolean mute;

	@SuppressWarnings("unchecked")
	Renderer(TvBox tv, String friendlyName) throws Exception {
		this.tv = tv;
		AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
		LocalService<Transport> transport = binder.read(AbstractAVTransportService.class);
		LastChangeParser transportParser = new AVTransportLastChangeParser();
		transportManager = new LastChangeAwareServiceManager<Transport>(transport, transportParser) {
			@Override
			protected Transport createServiceInstance() {
				return new Transport(new LastChange(transportParser));
			}
		};
		transport.setManager(transportManager);
		LocalService<Rendering> rendering = binder.read(AbstractAudioRenderingControl.class);
		LastChangeParser renderingParser = new RenderingControlLastChangeParser();
		renderingManager = new LastChangeAwareServiceManager<Rendering>(rendering, renderingParser) {
			@Override
			protected Rendering createServiceInstance() {
				return new Rendering(new LastChange(renderingParser));
			}
		};
		rendering.setManager(renderingManager);
		LocalDevice device = new LocalDevice(new DeviceIdentity(new UDN(udn)),
				new UDADeviceType("MediaRenderer", 1),
				new DeviceDetails(friendlyName, new ManufacturerDetails("tvbox"), new ModelDetails("TvBox")),
				new LocalService[] {transport, rendering});
		upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(TvBox.LOOPBACK));
		upnp.getRegistry().addDevice(device);
		// A track of known length stops at its end. Like an action, this holds the service's lock
		// before the renderer's.
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					transportManager.execute(manager -> {
						synchronized (Renderer.this) {
							if (state == TransportState.PLAYING && duration > 0 && position() >= duration) {
								position = 0;
								since = 0;
								setState(TransportState.STOPPED);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 250, 250);
	}

	void close() {
		timer.cancel();
		upnp.shutdown();
	}

	private long position() {
		return position + (since > 0 ? System.currentTimeMillis() - since : 0);
	}

	private void stopClock() {
		position = position();
		since = 0;
	}

	private void setState(TransportState newState) {
		state = newState;
		transportManager.getImplementation().getLastChange().setEventedValue(0,
				new AVTransportVariable.TransportState(newState));
		transportManager.fireLastChange();
	}

	/** Reads the track length when the data is a sound file Java knows (WAV, AIFF, AU). */
	private static long durationOf(byte[] data) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data))) {
			return Math.max(0, (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()));
		} catch (Exception e) {
			return 0;
		}
	}

	private void fetch(String from) {
		tv.background(() -> {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = new URL(from).openStream()) {
				in.transferTo(data);
			} catch (Exception e) {
				tv.print("upnp: Play failed to fetch " + from + " " + e);
				return;
			}
			synchronized (Renderer.this) {
				if (from.equals(uri)) {
					duration = durationOf(data.toByteArray());
				}
			}
			tv.print("upnp: Play fetched " + data.size() + " bytes from " + from);
		});
	}

	final class Transport extends AbstractAVTransportService {
		Transport(LastChange lastChange) {
			super(lastChange);
		}

		/** Set while a new subscriber's first event is read, which calls the getters too. */
		private boolean initial;

		@Override
		public void appendCurrentState(LastChange lastChange, UnsignedIntegerFourBytes id) throws Exception {
			initial = true;
			try {
				super.appendCurrentState(lastChange, id);
			} finally {
				initial = false;
			}
		}

		private void print(String line) {
			if (!initial) {
				tv.print("upnp: " + line);
			}
		}

		@Override
		public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData)
				throws AVTransportException {
			print("SetAVTransportURI " + currentURI);
			synchronized (Renderer.this) {
				uri = currentURI;
				metaData = currentURIMetaData != null ? currentURIMetaData : "";
				duration = 0;
				position = 0;
				since = 0;
				setState(TransportState.STOPPED);
			}
		}

		@Override
		public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData)
				throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
		}

		@Override
		public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
			synchronized (Renderer.this) {
				return new MediaInfo(uri, metaData, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
						ModelUtil.toTimeString(duration / 1000), StorageMedium.NETWORK);
			}
		}

		@Override
		public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
			synchronized (Renderer.this) {
				return new TransportInfo(state);
			}
		}

		@Override
		public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
			print("GetPositionInfo");
			synchronized (Renderer.this) {
				String at = ModelUtil.toTimeString(position() / 1000);
				return new PositionInfo(uri.isEmpty() ? 0 : 1, ModelUtil.toTimeString(duration / 1000), metaData,
						uri, at, at, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
		}

		@Override
		public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
			return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
		}

		@Override
		public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
			return new TransportSettings(PlayMode.NORMAL);
		}

		@Override
		public void stop(UnsignedIntegerFourBytes id) throws AVTransportException {
			print("Stop");
			synchronized (Renderer.this) {
				if (state == TransportState.NO_MEDIA_PRESENT) {
					throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
				}
				since = 0;
				position = 0;
				setState(TransportState.STOPPED);
			}
		}

		@Override
		public void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
			print("Play");
			synchronized (Renderer.this) {
				if (state == TransportState.NO_MEDIA_PRESENT) {
					throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
				}
				if (state == TransportState.STOPPED) {
					fetch(uri);
				}
				if (since == 0) {
					since = System.currentTimeMillis();
				}
				setState(TransportState.PLAYING);
			}
		}

		@Override
		public void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
			print("Pause");
			synchronized (Renderer.this) {
				if (state != TransportState.PLAYING) {
					throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
				}
				stopClock();
				setState(TransportState.PAUSED_PLAYBACK);
			}
		}

		@Override
		public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
		}

		@Override
		public void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
			print("Seek " + unit + " " + target);
			if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
				throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED);
			}
			synchronized (Renderer.this) {
				if (state == TransportState.NO_MEDIA_PRESENT) {
					throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
				}
				position = ModelUtil.fromTimeString(target) * 1000;
				if (since > 0) {
					since = System.currentTimeMillis();
				}
			}
		}

		@Override
		public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
		}

		@Override
		public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
		}

		@Override
		public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED);
		}

		@Override
		public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode)
				throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED);
		}

		@Override
		protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
			synchronized (Renderer.this) {
				switch (state) {
				case PLAYING:
					return new TransportAction[] {TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
				case PAUSED_PLAYBACK:
					return new TransportAction[] {TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
				case STOPPED:
					return new TransportAction[] {TransportAction.Play, TransportAction.Seek};
				default:
					return new TransportAction[0];
				}
			}
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
		}
	}

	final class Rendering extends AbstractAudioRenderingControl {
		Rendering(LastChange lastChange) {
			super(lastChange);
		}

		/** Set while a new subscriber's first event is read, which calls the getters too. */
		private boolean initial;

		@Override
		public void appendCurrentState(LastChange lastChange, UnsignedIntegerFourBytes id) throws Exception {
			initial = true;
			try {
				super.appendCurrentState(lastChange, id);
			} finally {
				initial = false;
			}
		}

		private void print(String line) {
			if (!initial) {
				tv.print("upnp: " + line);
			}
		}

		@Override
		public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
			print("GetMute");
			synchronized (Renderer.this) {
				return mute;
			}
		}

		@Override
		public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) {
			print("SetMute " + desiredMute);
			synchronized (Renderer.this) {
				mute = desiredMute;
				getLastChange().setEventedValue(0,
						new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
				renderingManager.fireLastChange();
			}
		}

		@Override
		public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
			print("GetVolume");
			synchronized (Renderer.this) {
				return new UnsignedIntegerTwoBytes(volume);
			}
		}

		@Override
		public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desiredVolume) {
			print("SetVolume " + desiredVolume.getValue());
			synchronized (Renderer.this) {
				volume = desiredVolume.getValue();
				getLastChange().setEventedValue(0,
						new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, (int) volume)));
				renderingManager.fireLastChange();
			}
		}

		@Override
		protected Channel[] getCurrentChannels() {
			return new Channel[] {Channel.Master};
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
		}
	}
}
