/*
 * Builds the UPnP MediaServer device, version 1, which offers one ContentDirectory service backed
 * by a shared MediaServer.
 */
package com.lanvitia.mediaserver;

import android.os.Build;

import com.lanvitia.media.MediaServer;

import java.util.UUID;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.model.meta.LocalDevice;

/**
 * UPnP媒体服务器设备: 一个ContentDirectory服务, 浏览本机媒体目录.
 */
public class MediaServerDevice {
	protected final MediaServer server;
	/**
	 * A new random UUID is made for each instance, so the device's identity differs each time this
	 * class is constructed but stays the same across createDevice calls.
	 */
	protected final UDN udn = new UDN(UUID.randomUUID());

	public MediaServerDevice(MediaServer server) {
		this.server = server;
	}

	public UDN getUdn() {
		return udn;
	}

	@SuppressWarnings("unchecked")
	public LocalDevice createDevice() throws ValidationException {
		// The service metadata comes from the annotations on MediaContentDirectoryService.
		LocalService<MediaContentDirectoryService> service = new AnnotationLocalServiceBinder()
				.read(MediaContentDirectoryService.class);
		// Overridden so each service instance is built around this device's MediaServer.
		service.setManager(new DefaultServiceManager<MediaContentDirectoryService>(service,
				MediaContentDirectoryService.class) {
			@Override
			protected MediaContentDirectoryService createServiceInstance() {
				return new MediaContentDirectoryService(server);
			}
		});
		// The friendly name is the device's model; the jupnp device is wrapped in the LocalDevice
		// type this method returns.
		return new LocalDevice(new org.jupnp.model.meta.LocalDevice(new DeviceIdentity(udn),
				new UDADeviceType("MediaServer", 1), new DeviceDetails(Build.MODEL, new ManufacturerDetails("Lanvitia"),
						new ModelDetails("iTVHelper", "iTVHelper MediaServer", "1")), service));
	}
}
