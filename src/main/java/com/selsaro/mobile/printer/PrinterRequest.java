/*
 * Sends one byte buffer to a Bluetooth printer per print call by opening an RFCOMM socket to the
 * first service UUID the device reports, writing and flushing the bytes, and closing the
 * connection.
 */
package com.selsaro.mobile.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.OutputStream;

/* This class connects to a bluetooth printer device and transfers data related to printing to the physical
 * printer.
 */
public class PrinterRequest {

	private BluetoothDevice printerDevice;

	public PrinterRequest(BluetoothDevice printerDevice) {
		this.printerDevice = printerDevice;
	}

	public void print(byte[] data) throws PrinterException {
		ParcelUuid[] uuids = printerDevice.getUuids();
		if (uuids == null || uuids.length == 0) {
			throw new PrinterException("Unable to find bluetooth device UUID.");
		}
		// The socket and stream close after the flush or on any IOException; that exception is
		// rethrown wrapped in PrinterException.
		try (BluetoothSocket socket = printerDevice.createRfcommSocketToServiceRecord(uuids[0].getUuid());
		  OutputStream outputStream = socket.getOutputStream();) {
			socket.connect();
			outputStream.write(data);
			outputStream.flush();
		}
		catch (IOException e) {
			throw new PrinterException(e);
		}
	}
}
