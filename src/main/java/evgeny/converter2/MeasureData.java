/*
 * Holds one measurement unit or one category header. Values are converted between units with a
 * ratio and two offset coefficients. Serialize writes the unit as a nine-field string joined by
 * ';', and Deserialize reads it back, with CreateInternal letting a subclass choose the type
 * created.
 */
package evgeny.converter2;

import android.view.View;

import java.text.ParseException;

public class MeasureData {

	private String _Name;
	private String _Category;
	private String _Abbreviatura;

	private Double _ratio;
	protected Double _Coeff1 = 0d;
	protected Double _Coeff2 = 0d;
	private int _ImageId;
	private boolean _IsCategory = false;
	private boolean _IsOpposite = false;

	public MeasureData(){}	

	/**
	 * Builds a category header: the name and the category take the same value, and the
	 * abbreviation stays null.
	 */
	public MeasureData(String value) {
		_Category = value;
		_Name = value;
		// A header has no ratio; 0 keeps the ratio field of Serialize readable for Deserialize.
		_ratio = 0d;
		_IsCategory = true;
	}

	public MeasureData(String name, String category, String abbreviatura, Double ratio, int imageId) {
		_Name = name;
		_Category = category;
		// A missing abbreviation falls back to the name.
		if(abbreviatura == null) {
			_Abbreviatura = name; 
		}
		else {
			_Abbreviatura = abbreviatura;
		}
		_ratio = ratio;
		_ImageId = imageId;
	}

	public String Name() {
		return _Name;
	}

	public void SetName(String name)
	{
		_Name = name;
	}

	public String Category() {
		return _Category;
	}

	public void SetCategory(String category)
	{
		_Category = category;
	}

	public String Abbreviatura()
	{
		return _Abbreviatura;
	}

	public double Ratio() {
		return _ratio;
	}
	
	public int ImageId()
	{
		return _ImageId;
	}
	
	public boolean IsCategory() {
		return _IsCategory;
	}

	@Override
	public String toString()
	{
		return _Name;
	}
	
	/**
	 * Row view filled in by MeasuresDialog.ResolveView and returned by that dialog's adapter.
	 */
	public View _view;
	
	public Double Convert(String value, MeasureData to) throws ParseException
	{
		return Convert(ConverterUtil.StringToDouble(value), to);
	}

	public Double Convert(Double value, MeasureData to)
	{
		// Same-direction units. Example: this ratio 1 with both coefficients 0, target ratio 1.8,
		// target Coeff1 32 and Coeff2 0; a value of 100 gives 1.8 × 100 + 0 + 32 = 212.
		if(IsOpposite() == to.IsOpposite())
		{
			return to.Ratio() * 
					((value - this.Coeff1()) / this.Ratio()) +
					(to.Ratio() * (to.Coeff2()  - this.Coeff2())) +
					to.Coeff1();
		}
		else
		{
			// When only one side is opposite, the value is inverted. Example: this ratio 1, both
			// coefficients 0, target ratio 100; a value of 4 gives 100 / 4 = 25, and a value of 0
			// divides by zero in double arithmetic.
			return this.Ratio() * 
					(to.Ratio() / value + to.Coeff1() - to.Ratio() * this.Coeff1());
		}
	}

	protected Double Coeff1()
	{
		return _Coeff1;
	}

	protected Double Coeff2()
	{
		return _Coeff2;
	}
	
	public void SetOppositeTrue()
	{
		_IsOpposite = true;
	}
	
	protected boolean IsOpposite()
	{
		return _IsOpposite;
	}

	public String Serialize() {
		// Fields are separated by ';', so a name, category or abbreviation containing ';' shifts
		// the fields that Deserialize reads back.
		return _Name + ";" + _Category + ";" + _Abbreviatura + ";" + _ratio + ";" + _ImageId + ";" +
		_IsCategory + ";" + _Coeff1 + ";" + _Coeff2 + ";" + _IsOpposite;  
	}

	/**
	 * Returns a new object and leaves this one unchanged. A string with no ';' yields null; any
	 * other string must have all nine fields. A coefficient that fails to parse is logged and
	 * stops coefficient parsing, so the unparsed coefficients stay 0.
	 */
	public MeasureData Deserialize(String str) {
		MeasureData result = null;
		String[] data = str.split(";");
		if(data.length == 1)
		{
			result = null;
		}
		else 
		{
			result = CreateInternal(data);
			result._IsCategory = Boolean.valueOf(data[5]);
			try {
				result._Coeff1 = ConverterUtil.StringToDouble(data[6]);
				result._Coeff2 = ConverterUtil.StringToDouble(data[7]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			result._IsOpposite = Boolean.valueOf(data[8]); 
		}
		return result;
	}
	
	protected MeasureData CreateInternal(String[] data)
	{
		return new MeasureData(data[0], data[1], data[2], Double.valueOf(data[3]), Integer.valueOf(data[4]));
	}
}
