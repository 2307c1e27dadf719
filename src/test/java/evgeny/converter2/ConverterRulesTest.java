/*
 * Plain JUnit checks, without Robolectric, of MeasureData conversion and ConverterUtil result
 * formatting: linear ratios, temperature scales with an offset, a reciprocal unit, and standard
 * and scientific output.
 */
package evgeny.converter2;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class ConverterRulesTest {

	@Test
	public void measureDataConvertsLinearOffsetAndReciprocalUnits() {
		MeasureData km = new MeasureData("Kilometer", "Metric", "km", 0.001, 0);
		MeasureData mile = new MeasureData("Mile", "Imperial", "mi", 0.000621371192, 0);
		assertEquals(1000d, km.Convert(1d, new MeasureData("Meter", "Metric", "m", 1d, 0)), 1e-9);
		// Both ratios are per meter, so 100 km is 100 × 0.000621371192 / 0.001 = 62.1371192 mi.
		assertEquals(62.1371192, km.Convert(100d, mile), 1e-6);

		MeasureData fahrenheit = new MeasureDataTemperature("Fahrenheit", "", "F", 1.8, 0, 32d, 0d);
		MeasureData kelvin = new MeasureDataTemperature("Kelvin", "", "K", 1d, 0, 273.15, 0d);
		// Worked through: (212 − 32) / 1.8 = 100, and 100 + 273.15 = 373.15 K; −40 is where the
		// two scales meet.
		assertEquals(373.15, fahrenheit.Convert(212d, kelvin), 1e-9);
		assertEquals(-40d, kelvin.Convert(233.15, fahrenheit), 1e-9);

		MeasureData litersPer100 = new MeasureData("Liters per 100 km", "", "l/100 km", 1d, 0);
		MeasureData mpg = new MeasureData("Miles per gallon (US)", "", "mpg", 235.2145833, 0);
		mpg.SetOppositeTrue();
		// SetOppositeTrue makes mpg reciprocal: 10 l/100 km gives 235.2145833 / 10 = 23.52145833
		// mpg, and the reverse gives 10 back.
		assertEquals(23.52145833, litersPer100.Convert(10d, mpg), 1e-6);
		assertEquals(10d, mpg.Convert(23.52145833, litersPer100), 1e-6);
	}

	@Test
	public void resultsFormatAtThePrecisionInStandardOrScientificMode() {
		// The third argument is the decimal count as a string. true gives fixed notation and false
		// scientific, so 1000 is 1.00E+03, and "0" drops the point.
		assertEquals("1000.00", ConverterUtil.GetFormattedResult(Locale.US, 1000d, "2", true));
		assertEquals("1.00E+03", ConverterUtil.GetFormattedResult(Locale.US, 1000d, "2", false));
		assertEquals("3", ConverterUtil.GetFormattedResult(Locale.US, 3.14159, "0", true));
		assertEquals("3.1416", ConverterUtil.GetFormattedResult(Locale.US, 3.14159, "4", true));
	}
}
