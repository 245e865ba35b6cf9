package model;

/**
 * An entry of the device list; every entry is a device.RemoteDevice.
 */
public interface ListEntry {
}
