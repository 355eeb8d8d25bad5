/*
 * Creates empty entity objects, either from an entity name or reflectively from a class. The name
 * form tests the name against each model class's ENTITY_NAME in a fixed chain and returns a new
 * object of the first match. The class form calls the no-argument constructor and turns reflection
 * failures into a printed stack trace and a null result.
 */
package com.allerio.android.db;

import com.allerio.android.model.AgendaItem;
import com.allerio.android.model.App;
import com.allerio.android.model.Article;
import com.allerio.android.model.ArticleGroup;
import com.allerio.android.model.Category;
import com.allerio.android.model.Country;
import com.allerio.android.model.DataVersion;
import com.allerio.android.model.EventDay;
import com.allerio.android.model.Exhibitor;
import com.allerio.android.model.ExhibitorType;
import com.allerio.android.model.FavouriteExhibitor;
import com.allerio.android.model.FavouriteSpeaker;
import com.allerio.android.model.InfoPage;
import com.allerio.android.model.Location;
import com.allerio.android.model.Map;
import com.allerio.android.model.Meeting;
import com.allerio.android.model.Message;
import com.allerio.android.model.Product;
import com.allerio.android.model.ProductCategory;
import com.allerio.android.model.ScheduleItem;
import com.allerio.android.model.Session;
import com.allerio.android.model.Speaker;
import com.allerio.android.model.Subsession;
import com.allerio.android.model.Tag;
import com.allerio.android.model.Track;

public class EGEntityFactory {

	public EGEntity createInstance(String name) {
		// Checks run top to bottom, so if two models shared an ENTITY_NAME the earlier one would
		// be chosen. A name that matches none yields null, and a null name throws
		// NullPointerException from equals.
		return name.equals(Exhibitor.ENTITY_NAME) ? new Exhibitor() : 
			name.equals(Session.ENTITY_NAME) ? new Session() :  
				name.equals(Category.ENTITY_NAME) ? new Category() : 
					name.equals(EventDay.ENTITY_NAME) ? new EventDay() : 
						name.equals(Track.ENTITY_NAME) ? new Track() : 
							name.equals(ScheduleItem.ENTITY_NAME) ? new ScheduleItem() :
								name.equals(Speaker.ENTITY_NAME) ? new Speaker() :
									name.equals(DataVersion.ENTITY_NAME) ? new DataVersion() :
										name.equals(App.ENTITY_NAME) ? new App() :
											name.equals(Subsession.ENTITY_NAME) ? new Subsession() :
												name.equals(ExhibitorType.ENTITY_NAME) ? new ExhibitorType() :
													name.equals(Country.ENTITY_NAME) ? new Country() :
														name.equals(Tag.ENTITY_NAME) ? new Tag() :
															name.equals(Location.ENTITY_NAME) ? new Location() :
																name.equals(Map.ENTITY_NAME) ? new Map() :
																	name.equals(Message.ENTITY_NAME) ? new Message() :
																		name.equals(Article.ENTITY_NAME) ? new Article() :
																			name.equals(InfoPage.ENTITY_NAME) ? new InfoPage() :
																				name.equals(ArticleGroup.ENTITY_NAME) ? new ArticleGroup() :
																					name.equals(FavouriteExhibitor.ENTITY_NAME) ? new FavouriteExhibitor() :
																						name.equals(FavouriteSpeaker.ENTITY_NAME) ? new FavouriteSpeaker() :
																							name.equals(AgendaItem.ENTITY_NAME) ? new AgendaItem() :
																								name.equals(Meeting.ENTITY_NAME) ? new Meeting() :
																									name.equals(Product.ENTITY_NAME) ? new Product() :
																										name.equals(ProductCategory.ENTITY_NAME) ? new ProductCategory() :
																											null;	
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor on a concrete class. An
	 * abstract class throws InstantiationException and a hidden constructor throws
	 * IllegalAccessException, and both give null; exceptions thrown inside the constructor itself
	 * pass through.
	 */
	public EGEntity createInstance(Class<EGEntity> c) {
		try {
			return c.newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}
}
