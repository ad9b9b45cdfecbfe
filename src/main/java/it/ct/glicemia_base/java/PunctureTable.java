/*
 * Keeps puncture records as a persistent singleton table stored as CSV. Each Puntura has a type
 * and a label, and measurements in TableMisurazioni store that label as codice puntura for type
 * MISURAZIONE or as codice iniezione for type INIEZIONE. Replacing a puncture rewrites the
 * matching code in every measurement that uses it. A puncture counts as blocked while any
 * measurement carries its label in the field for its type.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.ExceptionT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

public class PunctureTable extends PersistentTable
{
	// Singleton-------------------------------------------------------------
	
	public static final PunctureTable INSTANCE = new PunctureTable();
	
	// Uso solo il privato per inizializzazione di gruppi statici
	
	private PunctureTable(){}
	
	//----------------------------------------------------------------------
	
	public Puntura createPuntura(CsvReader reader)
	{
		if(Asserts.isEnabled())
			Asserts.assertNotNull(reader);
		
		return new Puntura(reader);
	}
	
	//----------------------------------------------------------------------
	
	public void store(CsvWriter writer, Puntura element)
	{
		if(Asserts.isEnabled())
		{
			Asserts.assertNotNull(writer);
			Asserts.assertNotNull(element);
		}
		
		// Serialization goes through Puntura.writeTo.
		element.writeTo(writer);
	}
	
	//----------------------------------------------------------------------
	
	@Override
	public void writeRecord(CsvWriter writer, Comparable e) 
	{
		store(writer, (Puntura) e);
	}
	
	//----------------------------------------------------------------------
	// Sovrascrivo per far si che ci sia anche una sostituzione automatica del
	// codice puntura o del codice iniezione della corrispondente misurazione
	// nella tabella delle misurazioni
	
	public void updatePuntura(Puntura oldElement, Puntura newElement) throws TableTException
	{
		// A replacement may not change the type; a mismatch throws TableTException code 4 before
		// any measurement is touched.
		if(oldElement.getTipo() != newElement.getTipo())
			throw new TableTException(4, "punture", oldElement.toString());
		
		if(Asserts.isEnabled())
			Asserts.assertTrue(oldElement.getTipo() != Puntura.Tipo.INDEFINITO);
		
		Misurazione mis;
		
		TableRecord cursor = TableMisurazioni.INSTANCE.cursorAtStart();
		
		while(!TableMisurazioni.INSTANCE.isLast(cursor))
		{
			mis = (Misurazione) TableMisurazioni.INSTANCE.next(cursor);
			
			// Only measurements whose code for the old type equals the old label,
			// case-sensitively, pass this filter. With type INDEFINITO neither test applies, so
			// every measurement is rebuilt with both codes kept.
			if((oldElement.getTipo() == Puntura.Tipo.INIEZIONE && mis.getCodiceIniezione().equals(oldElement.getLabel()) == false) || 
				(oldElement.getTipo() == Puntura.Tipo.MISURAZIONE && mis.getCodicePuntura().equals(oldElement.getLabel()) == false))
				continue;
			
			try 
			{
				// Only the code matching the old type takes the new label; for example, an
				// INIEZIONE change leaves codice puntura as it was. The glucose value is stored as
				// valoreCorrettoIn(MG_DL) with unit MG_DL.
				Misurazione misCorretta = new Misurazione(mis.getDate(), mis.getNota(), mis.getValoreBase(), 
					mis.getCommento(), mis.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL), Misurazione.UnitaDiMisura.MG_DL,
					(oldElement.getTipo() == Puntura.Tipo.MISURAZIONE ? newElement.getLabel() : mis.getCodicePuntura()),
					mis.getValoreSensore(), mis.getCodiceInsulina(), mis.isEsclusa(),
					(oldElement.getTipo() == Puntura.Tipo.INIEZIONE ? newElement.getLabel() : mis.getCodiceIniezione()));

				// Sostituzione nella tabella di tutti gli elementi che contengono
				// il codeice falso	
				
				TableMisurazioni.INSTANCE.replaceAt(cursor, misCorretta);
			} 
			catch (ExceptionT e) 
			{
				// A failed rebuild throws code 5 and stops the loop, leaving the measurements
				// already replaced as they are.
				throw new TableTException(5, "puntura", oldElement.toString());
			}
		}
	}
	
	//----------------------------------------------------------------------
	
	@Override
	public void checkReplaceable(Comparable oldE, Comparable newE) throws TableTException
	{
		Puntura oldPuntura = (Puntura) oldE;
		Puntura newPuntura = (Puntura) newE;
		
		// This override rewrites the dependent measurements in place, and any exception from
		// updatePuntura propagates.
		updatePuntura(oldPuntura, newPuntura);
	}
	
	//----------------------------------------------------------------------
	
	public boolean hasPuntura(Puntura element)
	{
		if(Asserts.isEnabled())
			Asserts.assertNotNull(element);
		
		try 
		{
			Misurazione mis;
			
			TableRecord cursor = TableMisurazioni.INSTANCE.cursorAtStart();
			
			while(!TableMisurazioni.INSTANCE.isLast(cursor))
			{
				mis = (Misurazione) TableMisurazioni.INSTANCE.next(cursor);
				
				// Le punture sono considerate solo dal proprio codice
				
				if((element.getTipo() == Puntura.Tipo.INIEZIONE && mis.getCodiceIniezione().equals(element.getLabel()))
					|| (element.getTipo() == Puntura.Tipo.MISURAZIONE && mis.getCodicePuntura().equals(element.getLabel())))
					return true;
			}
		} 
		catch (TableTException e) 
		{
			// On a table error the method falls through and returns false.
			if(Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
		
		
		return false;
	}

	//----------------------------------------------------------------------
	
	@Override
	public Comparable readRecord(CsvReader reader) 
	{
		return createPuntura(reader);
	}
	
	//----------------------------------------------------------------------

	@Override
	public boolean isBlocked(Comparable e) {
		// A puncture is blocked exactly when hasPuntura finds a measurement using its label.
		return hasPuntura((Puntura) e);
	}
}
