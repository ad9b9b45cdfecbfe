/*
 * Keeps the calorie records as a persistent singleton table read from and written to CSV, and ties
 * them to the meal records in MealTable.INSTANCE. Two static helpers walk the whole table and
 * collect distinct non-empty codes and descriptions into lists cached for the life of the class.
 * Replacing a calorie rewrites every meal that names it. A calorie counts as blocked while any
 * meal still names it.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.ExceptionT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableT;
import it.ct.common.java.TableTException;

public class CalorieTable extends PersistentTable
{
	/**
	 * Both caches are created on the first call and only ever grow: later calls append new values
	 * but never drop values that have left the table.
	 */
	private static TableT<String> foodNames = null;
	private static TableT<String> categoryNames = null;
	
	// Singleton-------------------------------------------------------------
	
	public static final CalorieTable INSTANCE = new CalorieTable();
	
	// Uso solo il privato per inizializzazione di gruppi statici
	
	private CalorieTable(){}
	
	//----------------------------------------------------------------------
	
	public static TableT<String> readableEntries()
	{
		if(foodNames == null)
			foodNames = new TableT<String>();
		
		try 
		{
			Calorie calorie;
			String calorieName;
			
			TableRecord cursor = INSTANCE.cursorAtStart();
			
			while(!INSTANCE.isLast(cursor))
			{
				calorie = (Calorie) INSTANCE.next(cursor);
				calorieName = calorie.getCode();
				
				// Empty codes are skipped and contains keeps each code once, so a second call over
				// an unchanged table adds nothing.
				if(calorieName.equals("") == false && !foodNames.contains(calorieName))
					foodNames.add(calorieName);
			}
		} 
		catch (TableTException e) 
		{
			// On a table error the values gathered so far are still returned; the assertion
			// reports only when assertions are on.
			if(Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
		
		return foodNames;
	}
	
	//----------------------------------------------------------------------
	
	public static TableT<String> getCategoryNames()
	{
		if(categoryNames == null)
			categoryNames = new TableT<String>();
		
		try 
		{
			Calorie calorie;
			String description;
			
			TableRecord cursor = INSTANCE.cursorAtStart();
			
			while(!INSTANCE.isLast(cursor))
			{
				calorie = (Calorie) INSTANCE.next(cursor);
				description = calorie.getDescription();
				
				// Same filter as for codes: each description appears once, and empty ones never
				// appear.
				if(description.equals("") == false && !categoryNames.contains(description))
					categoryNames.add(description);
			}
		} 
		catch (TableTException e) 
		{
			if(Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
		
		return categoryNames;
	}
	
	//----------------------------------------------------------------------
	
	public Calorie createCalorie(CsvReader reader)
	{
		if(Asserts.isEnabled())
			Asserts.assertNotNull(reader);
		
		return new Calorie(reader);
	}
	
	//----------------------------------------------------------------------
	
	public void store(CsvWriter writer, Calorie element)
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
		// The cast is unchecked, so a record that is not a Calorie raises ClassCastException here.
		store(writer, (Calorie) e);
	}
	
	//----------------------------------------------------------------------
	// Sovrascrivo per far si che vengano modificati automaticamente tutti i
	// riferimenti alla caloria che si sta modificando nella tabella dei pasti
	
	public void updateCalorie(Calorie oldCalorie, Calorie newCalorie) throws TableTException
	{
		MisurazioneCalorie mis;
		
		// Walks every meal and replaces, at the cursor, each one whose food matches the old
		// calorie name ignoring case; for example meal food "pasta" matches old name "Pasta".
		// Cursor and table errors propagate as TableTException.
		TableRecord cursor = MealTable.INSTANCE.cursorAtStart();
		
		while(!MealTable.INSTANCE.isLast(cursor))
		{
			mis = (MisurazioneCalorie) MealTable.INSTANCE.next(cursor);
			
			if(mis.getFood().compareToIgnoreCase(oldCalorie.getName()) == 0)
			{
				try 
				{
					// The rebuilt meal keeps date, quantity and time and takes only the new name;
					// a construction failure becomes TableTException code 5 carrying the old
					// calorie's text.
					MisurazioneCalorie misCorretta = new MisurazioneCalorie(mis.getDate(), newCalorie.getName(), mis.getQuantity(), mis.getTime());

					// Sostituzione nella tabella di tutti gli elementi che contengono
					// il codeice falso	
					
					MealTable.INSTANCE.replaceAt(cursor, misCorretta);
				} 
				catch (ExceptionT e) 
				{
					throw new TableTException(5, "calorie", oldCalorie.toString());
				}
			}
		}
	}
	
	//----------------------------------------------------------------------
	
	@Override
	public void checkReplaceable(Comparable oldE, Comparable newE) throws TableTException
	{
		Calorie oldCalorie = (Calorie) oldE;
		Calorie newCalorie = (Calorie) newE;
		
		// This override does more than check: it rewrites the dependent meals in place, and any
		// exception from updateCalorie propagates to the caller.
		updateCalorie(oldCalorie, newCalorie);
	}
	
	//----------------------------------------------------------------------
	
	public boolean hasCalorie(Calorie element)
	{
		if(Asserts.isEnabled())
			Asserts.assertNotNull(element);
		
		boolean found = false;
		
		try 
		{
			MisurazioneCalorie mis;
			
			TableRecord cursor = MealTable.INSTANCE.cursorAtStart();
			
			while(!MealTable.INSTANCE.isLast(cursor))
			{
				mis = (MisurazioneCalorie) MealTable.INSTANCE.next(cursor);
				
				// Le calorie hanno solo il nome per la chiave
				
				if(mis.getFood().equals(element.getName()))
				{
						found = true;
						break;
				}
			}
		} 
		catch (TableTException e) 
		{
			// A table error leaves found false, because found is set only just before the break.
			if(Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
		
		return found;
	}
	
	//----------------------------------------------------------------------
	
	@Override
	public Comparable readRecord(CsvReader reader) 
	{
		return createCalorie(reader);
	}
	
	//----------------------------------------------------------------------

	@Override
	public boolean isBlocked(Comparable e) {
		// A calorie is blocked exactly when hasCalorie finds a meal naming it.
		return hasCalorie((Calorie) e);
	}
}
