/*
 * Stand-in for Cling's DIDLObject: jUPnP's DIDL object (its Class, Property and Res types come with
 * it), under the Cling name so that Cling's Item and Container share it.
 */
package org.teleal.cling.support.model;

public abstract class DIDLObject extends org.jupnp.support.model.DIDLObject {

	protected DIDLObject() {
	}

	protected DIDLObject(String id, String parentID, String title, String creator, Class clazz) {
		setId(id);
		setParentID(parentID);
		setTitle(title);
		setCreator(creator);
		setClazz(clazz);
	}

	public DIDLObject setWriteStatus(WriteStatus writeStatus) {
		setWriteStatus(org.jupnp.support.model.WriteStatus.valueOf(writeStatus.name()));
		return this;
	}
}
