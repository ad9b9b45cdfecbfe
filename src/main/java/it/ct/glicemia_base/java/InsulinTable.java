/*
 * Keeps insulin records as a persistent singleton table stored as CSV and links them to two other
 * tables: glucose measurements in TableMisurazioni, which carry an insulin code, and stock entries
 * in TableMisurazioniScorte of type INSULINA, which carry a name. Replacing an insulin rewrites
 * its references in both tables, measurements first. An insulin counts as blocked while either
 * table still refers to it. The create and store pair converts between CSV rows and Insulina
 * objects for the base class.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.ExceptionT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

public class InsulinTable extends PersistentTable
{
	// Singleton-------------------------------------------------------------
	
	public static final InsulinTable INSTANCE = new InsulinTable();
	
	// Uso solo il privato per inizializzazione di gruppi statici
	
	private InsulinTable(){}
	
	//----------------------------------------------------------------------
	
	public Insulina createInsulin(CsvReader reader)
	{
		if(Asserts.isEnabled())
			Asserts.assertNotNull(reader);
		
		return new Insulina(reader);
	}
	
	//----------------------------------------------------------------------
	
	public void store(CsvWriter writer, Insulina element)
	{
		if(Asserts.isEnabled())
		{
			Asserts.assertNotNull(writer);
			Asserts.assertNotNull(element);
		}
		
		element.write(writer);
	}
	
	//----------------------------------------------------------------------

	@Override
	public void writeRecord(CsvWriter writer, Comparable e) 
	{
		// The cast is unchecked, so a record of another class raises ClassCastException.
		store(writer, (Insulina) e);
	}
	
	//----------------------------------------------------------------------
	// Sovrascrivo per far si che vengano modificati automaticamente tutti i
	// riferimenti all'insulina che si sta modificando nella tabella delle misurazioni
	// e delle scorte insuline
	
	public void updateInsulina(Insulina oldInsulina, Insulina newInsulina) throws TableTException
	{
		Misurazione mis;
		
		// First pass: each measurement whose insulin code equals the old name, ignoring case, is
		// replaced at the cursor.
		TableRecord cursor = TableMisurazioni.INSTANCE.cursorAtStart();
		
		while(!TableMisurazioni.INSTANCE.isLast(cursor))
		{
			mis = (Misurazione) TableMisurazioni.INSTANCE.next(cursor);
			
			if(mis.getCodiceInsulina().compareToIgnoreCase(oldInsulina.getName()) == 0)
			{
				try 
				{
					// The copy keeps every field except the insulin code. The glucose value is
					// passed as valoreCorrettoIn(MG_DL) together with unit MG_DL, so afterwards
					// the stored reading is in mg/dL.
					Misurazione misCorretta = new Misurazione(mis.getDate(), mis.getNota(), mis.getValoreBase(),
						mis.getCommento(), mis.valoreCorrettoIn(Misurazione.UnitaDiMisura.MG_DL), 
						Misurazione.UnitaDiMisura.MG_DL, mis.getCodicePuntura(), mis.getValoreSensore(),
						newInsulina.getName(), mis.isEsclusa(), mis.getCodiceIniezione());
					
					// Sostituzione nella tabella di tutti gli elementi che contengono
					// il codeice falso	
					
					TableMisurazioni.INSTANCE.replaceAt(cursor, misCorretta);
				} 
				catch (ExceptionT e) 
				{
					// A failed construction surfaces as TableTException code 5 and stops the
					// update, leaving the measurements already replaced as they are and the stock
					// entries untouched.
					throw new TableTException(5, "insuline", oldInsulina.toString());
				}
			}
		}
		
		MisurazioneScorta scorta;
		
		// Second pass: only stock entries of type INSULINA are renamed, so a stock entry of
		// another type with the same name is left alone.
		TableRecord scortaCursor = TableMisurazioniScorte.INSTANCE.cursorAtStart();
		
		while(!TableMisurazioniScorte.INSTANCE.isLast(scortaCursor))
		{
			scorta = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(scortaCursor);
			
			if(scorta.getTipo() == MisurazioneScorta.TipoScorta.INSULINA && scorta.getNome().compareToIgnoreCase(oldInsulina.getName()) == 0)
			{
				try 
				{
					// Date, type, quantity and action carry over unchanged; only the name changes.
					MisurazioneScorta scortaCorretta = new MisurazioneScorta(scorta.getDate(), scorta.getTipo(),
						newInsulina.getName(), scorta.getQuantita(), scorta.getAzione());

					// Sostituzione nella tabella di tutti gli elementi che contengono
					// il codeice falso	
					
					TableMisurazioniScorte.INSTANCE.replaceAt(scortaCursor, scortaCorretta);
				} 
				catch (ExceptionT e) 
				{
					throw new TableTException(5, "insuline", oldInsulina.toString());
				}
			}
		}
	}
	
	//----------------------------------------------------------------------
	
	@Override
	public void checkReplaceable(Comparable oldE, Comparable newE) throws TableTException
	{
		Insulina oldInsulina = (Insulina) oldE;
		Insulina newInsulina = (Insulina) newE;
		
		// This override rewrites the measurements and stock entries in place rather than only
		// checking, and any exception from updateInsulina propagates.
		updateInsulina(oldInsulina, newInsulina);
	}
	
	//----------------------------------------------------------------------
	
	public boolean hasInsulina(Insulina element)
	{
		if(Asserts.isEnabled())
			Asserts.assertNotNull(element);
		
		boolean found = false;
		
		try 
		{
			Misurazione mis;
			
			TableRecord cursor = TableMisurazioni.INSTANCE.cursorAtStart();
			
			while(!TableMisurazioni.INSTANCE.isLast(cursor))
			{
				mis = (Misurazione) TableMisurazioni.INSTANCE.next(cursor);
				
				// L'insulina è considerata solo dal nome
				
				if(mis.getCodiceInsulina().equals(element.getName()))
				{
						found = true;
						break;
				}
			}
		} 
		catch (TableTException e) 
		{
			// A table error here leaves found false, so the stock table is still scanned below.
			if(Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
			
		// Nella tabella delle scorte vado a controllare se c'è un elemento di tipo insulina con questo nome
		
		if(found == false)
		{
			try 
			{
				MisurazioneScorta scorta;
				
				TableRecord scortaCursor = TableMisurazioniScorte.INSTANCE.cursorAtStart();
				
				while(!TableMisurazioniScorte.INSTANCE.isLast(scortaCursor))
				{
					scorta = (MisurazioneScorta) TableMisurazioniScorte.INSTANCE.next(scortaCursor);
					
					// Stock names match ignoring case, and only for INSULINA entries; for example
					// "Rapid" matches a stock entry named "rapid".
					if(scorta.getTipo() == MisurazioneScorta.TipoScorta.INSULINA && scorta.getNome().compareToIgnoreCase(element.getName()) == 0)
					{
						found = true;
						break;
					}
				}
			} 
			catch (TableTException e) 
			{
				if(Asserts.isEnabled())
					Asserts.failWithMessage(false, e.getLocalizedMessage());
			}
		}
		
		return found;
	}

	//----------------------------------------------------------------------
	
	@Override
	public Comparable readRecord(CsvReader reader) 
	{
		return createInsulin(reader);
	}
	
	//----------------------------------------------------------------------

	@Override
	public boolean isBlocked(Comparable e) {
		// An insulin is blocked exactly when hasInsulina finds a reference in either table.
		return hasInsulina((Insulina) e);
	}
}
