/*
 * Unit variant that carries the two offset coefficients used by MeasureData.Convert, and recreates
 * its own type when deserialized.
 */
package evgeny.converter2;

import java.text.ParseException;

public class MeasureDataTemperature extends MeasureData
{
	public MeasureDataTemperature(){}

	public MeasureDataTemperature(String name, String category, String abbreviatura, Double ratio, int imageId, Double coeff1, Double coeff2)
	{
		super(name, category, abbreviatura, ratio, imageId);
		_Coeff1 = coeff1;
		_Coeff2 = coeff2;
	}

	@Override
	protected MeasureData CreateInternal(String[] data)
	{
		// A ratio that fails to parse is logged and becomes 0; Deserialize later overwrites the 0
		// coefficients passed here with fields 6 and 7.
		double val = 0;
		try
		{
			val = ConverterUtil.StringToDouble(data[3]);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return new MeasureDataTemperature(data[0], data[1], data[2], Double.valueOf(val), Integer.valueOf(data[4]), 0d, 0d);
	}
}
