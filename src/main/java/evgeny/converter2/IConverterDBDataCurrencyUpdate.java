/*
 * Declares updating a currency ratio by English description, plus Commit and Rollback; each call
 * may throw.
 */
package evgeny.converter2;

public interface IConverterDBDataCurrencyUpdate {

	void UpdateCurrency(String descrEnglish, Double newRatio) throws Exception;

	void Commit() throws Exception;
	void Rollback() throws Exception;

}
