package evgeny.converter2;

// custom category
public class ViewNewElementCategories extends ViewNewElementBase 
{
	
}
