/*
 * Pairs a display string with an integer index; toString returns the display string, so any
 * adapter that calls toString shows that text.
 */
package evgeny.converter2;

public class ClothesData {
    private String _DisplayedValue;
    private int _Index;
     
    public ClothesData(String DisplayedValue,int Index) {
    	_DisplayedValue = DisplayedValue; 
    	_Index = Index;
    }
    

	public String GetDisplayedValue() {
   		return _DisplayedValue;
   	}
    
    public int GetIndex(){
    	return _Index;
    }

    @Override
    public String toString() {
        return _DisplayedValue;
    }
}
