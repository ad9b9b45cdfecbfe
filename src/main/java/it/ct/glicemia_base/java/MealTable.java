/*
 * Stores dated meal records as a persistent singleton table and offers queries by date over them:
 * totalling one nutrient for a date, listing meals up to a date, and removing meals up to or
 * before a date. The date queries start from cursorBefore with a probe record built by
 * MisurazioneCalorie.obtain(date, ""), advance with next, and stop on date comparisons, so they
 * rely on the base class's record order. CalorieTable reads these records and rewrites them when a
 * calorie changes.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.Asserts;
import it.ct.common.java.CsvReader;
import it.ct.common.java.CsvWriter;
import it.ct.common.java.DateT;
import it.ct.common.java.PersistentTable;
import it.ct.common.java.TableRecord;
import it.ct.common.java.TableTException;

import java.util.ArrayList;

public class MealTable extends PersistentTable
{
	public static final MealTable INSTANCE = new MealTable();
	
	// Uso solo il privato per inizializzazione di gruppi statici
	
	private MealTable() {}
	
//----------------------------------------------------------------------
	
	// Restituisce Integer.MIN_VALUE in caso di errore
	
	public double sumNutrient(DateT date, Calorie.Nutriente nut)
	{
		// Adds getNutrientAmount over the meals whose date compares equal. Meals on other dates
		// are skipped, but the scan runs on to the end of the table; for example, two matching
		// meals with 20 and 35 give 55.0.
		double nutNum = 0;
		
		try 
		{
			MisurazioneCalorie meal;
			
			TableRecord cursor = cursorBefore(MisurazioneCalorie.obtain(date, ""));
			
			while(!isLast(cursor))
			{
				meal = (MisurazioneCalorie) next(cursor);
				
				if(meal.getDate().compareDate(date) != 0)
					continue;
				else
				{
					double currNutNum = meal.getNutrientAmount(nut);
					
					// Integer.MIN_VALUE from any meal is the failure marker: the partial sum is
					// dropped and -2147483648.0 is returned at once.
					if(currNutNum == Integer.MIN_VALUE)
					{
						nutNum = Integer.MIN_VALUE;	
						break;
					}
					else
						nutNum += currNutNum;
				}
			}
		} 
		catch (TableTException e) 
		{
			if(Asserts.isEnabled())
				Asserts.assertTrue(false);
			
			// A table error yields the same marker, after an assertion when assertions are on.
			nutNum = Integer.MIN_VALUE;
		}
		
		return nutNum;
	}
	
	//----------------------------------------------------------------------
	
	public MisurazioneCalorie createMeal(CsvReader reader)
	{
		if(Asserts.isEnabled())
			Asserts.assertTrue(reader != null);
		
		return new MisurazioneCalorie(reader);
	}
	
	//----------------------------------------------------------------------
	
	public void store(CsvWriter writer, MisurazioneCalorie element)
	{
		if(Asserts.isEnabled())
		{
			Asserts.assertTrue(writer != null);
			Asserts.assertTrue(element != null);
		}
		
		element.write(writer);
	}
	
	//----------------------------------------------------------------------

	@Override
	public void writeRecord(CsvWriter writer, Comparable e) 
	{
		store(writer, (MisurazioneCalorie) e);
	}
	
	//----------------------------------------------------------------------
	
	public void saveAll(ArrayList<MisurazioneCalorie> misList)
	{
		if(Asserts.isEnabled())
			Asserts.assertTrue(misList != null);
		
		// Adds the meals in list order through the base add; a null list or element is caught only
		// when assertions are on.
		for(int i = 0; i < misList.size(); i++)
		{
			if(Asserts.isEnabled())
				Asserts.assertTrue(misList.get(i) != null);
			
			add(misList.get(i));
		}
	}
	
	//----------------------------------------------------------------------
	
	@Override
	public Comparable readRecord(CsvReader reader)
	{
		return createMeal(reader);
	}
	
	//----------------------------------------------------------------------
	
	public ArrayList<MisurazioneCalorie> getMealsUntil(DateT date)
	{
		if(Asserts.isEnabled())
			Asserts.assertTrue(date != null);
		
		ArrayList<MisurazioneCalorie> mealsList = new ArrayList<MisurazioneCalorie>(20);
		
		try 
		{
			MisurazioneCalorie meal;
			
			// Collects meals from the cursor position for date onward and stops at the first meal
			// dated later, so meals on date itself are included; 20 is only an initial capacity.
			TableRecord cursor = cursorBefore(MisurazioneCalorie.obtain(date, ""));
			
			while(!isLast(cursor))
			{
				meal = (MisurazioneCalorie) next(cursor);
				
				if(meal.getDate().compareDate(date) > 0)
					break;
				
				mealsList.add(meal);
			}
		} 
		catch (TableTException e) 
		{
			if(Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
		
		return mealsList;
	}
	
	//----------------------------------------------------------------------
	
	public void removeUpTo(DateT date)
	{
		if(Asserts.isEnabled())
			Asserts.assertTrue(date != null);
		
		// Uses the same bounds as getMealsUntil, removing instead of collecting each meal up to
		// and including date.
		TableRecord cursor = cursorBefore(MisurazioneCalorie.obtain(date, ""));
		
		while(!isLast(cursor))
		{
			MisurazioneCalorie meal = (MisurazioneCalorie) next(cursor);
			
			if(meal.getDate().compareDate(date) > 0)
				break;
			
			// The removal happens at the cursor after next has read the meal and the date test has
			// passed.
			removeAt(cursor);
		}
	}
	
	//----------------------------------------------------------------------
	
	public void removeBefore(DateT date)
	{
		if(Asserts.isEnabled())
			Asserts.assertTrue(date != null);
		
		try 
		{
			// Starts from the first record rather than from date, and removes with
			// removeAtInternal until the first meal dated on or after date, which is kept.
			TableRecord cursor = cursorAtStart();
			
			while(!isLast(cursor))
			{
				MisurazioneCalorie meal = (MisurazioneCalorie) next(cursor);
				
				if(meal.getDate().compareDate(date) >= 0)
					break;
				
				removeAtInternal(cursor);
			}
		} 
		catch (TableTException e) 
		{
			if(Asserts.isEnabled())
				Asserts.failWithMessage(false, e.getLocalizedMessage());
		}
	}
}
