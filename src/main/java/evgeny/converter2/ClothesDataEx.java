/*
 * Adds an optional size string to the display/index pair; the two-argument constructor leaves the
 * size null.
 */
package evgeny.converter2;

public class ClothesDataEx extends ClothesData {
	String _Size;

	public ClothesDataEx(String strID, int intCategoryID){
		super(strID, intCategoryID);
	}

	public ClothesDataEx(String strID, int intCategoryID, String strSize){
		super(strID, intCategoryID);
		_Size = strSize;
	}

	public String GetSize(){
    	return _Size;
    }

}
