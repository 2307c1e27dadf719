/*
 * Sets measure ratios by English long description inside one transaction on the shared database.
 * UpdateCurrency opens a transaction only if none is open, so several updates batch together;
 * Commit marks it successful and ends it, and Rollback ends it unmarked, discarding the batch.
 */
package evgeny.converter2;

import android.content.ContentValues;

public class ConverterDBDataCurrencyUpdate extends ConverterDBDataMeasureSpinner implements IConverterDBDataCurrencyUpdate
{
	public void UpdateCurrency(String currencyDescrLongEn, Double newRatio) throws Exception
	{
		if (!_myDB.inTransaction())
		{
			_myDB.beginTransaction();
		}
		
		try
		{
			ContentValues cv = new ContentValues();    
			cv.put("ratio", newRatio);
			_myDB.update("measure", cv, "descr_long_en = ?", new String[] {currencyDescrLongEn});
		}
		catch (Exception ex)
		{
			// Ending the transaction unmarked also rolls back earlier updates in the batch before
			// the exception is rethrown.
			if (_myDB.inTransaction())
			{
				_myDB.endTransaction();
			}
			
			ex.printStackTrace();
			throw ex;
		}		
	}


	public void Commit() throws Exception
	{
		try
		{
			if (_myDB.inTransaction())
			{
				_myDB.setTransactionSuccessful();
				_myDB.endTransaction();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
        
	}
	
	public void Rollback() throws Exception
	{
		try
		{
			if (_myDB.inTransaction())
			{
				_myDB.endTransaction();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
        
	}
}
