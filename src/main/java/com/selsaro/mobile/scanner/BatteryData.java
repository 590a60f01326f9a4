/*
 * Immutable pair of battery voltage and percentage strings reported by a scanner; toString returns
 * only the percentage.
 */
package com.selsaro.mobile.scanner;

public class BatteryData {

	private final String voltage;
	private final String percentage;
	
	public BatteryData(String voltage, String percentage) {
		this.voltage = voltage;
		this.percentage = percentage;
	}

	public String getVoltage() {
		return voltage;
	}
	
	public String getPercentage() {
		return percentage;
	}
	
	@Override
	public String toString() {
		return percentage;
	}
}
