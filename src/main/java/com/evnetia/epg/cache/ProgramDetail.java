/*
 * Holds the descriptive data for one program, built from the child elements of a details node:
 * description, cast, episode title, season, episode number and rating. parse makes one pass over
 * the node's direct children and chooses by name. A desc child gives the description, a cast child
 * gives CastMember entries, and an episodeinfo child gives attributes plus the episode title.
 * Anything not found keeps its default, either an empty string or a position of -1, and several
 * values are logged as they are read.
 */
package com.evnetia.epg.cache;

import java.util.Vector;

import app.log.Logger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ProgramDetail {
	private String description = "";
	private Vector cast = new Vector();
	private String episodeTitle = "";
	private String rating = "";
	private String  episodeNumber= "";
	private String season = "";
	/**
	 * Stays -1 until setPosition is called; parse never sets it.
	 */
	private int position = -1;

	/* Cast details */
	public final class CastMember {

		/**
		 * Any of these three may be null; parse creates a member only when at least one of them is
		 * non-null.
		 */
		String firstName = null;
		String lastName = null;
		String nameId = null;

		public CastMember(String fname, String lname, String id) {
			firstName = fname;
			lastName = lname;
			nameId = id;
		}

	}


	public final void setPosition(int pos) {
		position = pos;
	}

	public final String getDescription() {

		return description;
	}

	public final String getRating() {
		return rating;
	}
	public final String getEpisodeTitle() {
		return episodeTitle;
	}

	/**
	 * Returns null when the node has no children, and otherwise a ProgramDetail even if no known
	 * child appears. A repeated desc or episodeinfo overwrites earlier values, while every cast
	 * entry is appended.
	 */
	public static ProgramDetail parse(Node n) {
		ProgramDetail result = null;

		if (n.hasChildNodes() == true) {
			result = new ProgramDetail();

			NodeList list = n.getChildNodes();
			for (int i=0; i<list.getLength(); i++) {
				Node item = list.item(i);
				if (item.getNodeName().equals("desc") ) {
					if (item.hasChildNodes()) {
						Node n1 =  item.getFirstChild();
						// Uses the first child's value only; if that child is an element rather
						// than text, DOM gives a null value, which replaces the empty default.
						result.description= n1.getNodeValue();
					}
				}
				else if(item.getNodeName().equals("cast") ){
					//cast input
					int castcount = 0;

					// Whitespace text nodes between cast entries are visited too; they have no
					// children and no attributes, so they add no member.
					NodeList castName = item.getChildNodes();// each child of cast is one cast member
					while (castName != null && castcount < castName.getLength()) {
						NodeList name = castName.item(castcount).getChildNodes();

						int count = 0;// first and last name
						String firstName = null;
						String lastName = null;
						String nameId = null;
						// Uses only child elements named first or last whose first child has a
						// value; a later duplicate replaces an earlier one.
						while (name != null && count < name.getLength()) {
							Node nameNode = name.item(count);
							if (nameNode != null && nameNode.getFirstChild() != null &&
									nameNode.getFirstChild().getNodeValue() != null) {
								String value = nameNode.getFirstChild().getNodeValue();
								if (value != null) {
									if (nameNode.getNodeName().equals("first") )
										firstName = value;
									else if (nameNode.getNodeName().equals("last") )
										lastName = value;
								}
							}
							count++;
						}

						count = 0;
						// get the name id
						NamedNodeMap attrs = castName.item(castcount).getAttributes();
						// attrs is null for nodes that are not elements, which skips this loop;
						// otherwise the break ends it once every attribute has been checked.
						while (attrs != null) {
							if (count >= attrs.getLength()) {
								break;
							}
							Node name0 = attrs.item(count);
							if (name0 != null && name0.getNodeValue() != null) {
								String value0 =name0.getNodeValue();

								if (value0 != null) {
									if (name0.getNodeName().equals("nameId") )
										nameId = value0;
								}
							}
							count++;
						}

						// Example: an entry with only a nameId attribute and no name elements is
						// still added, with both names null.
						if ((firstName != null) || (lastName != null) || (nameId != null)) {
							CastMember castmember =  result.new CastMember(firstName, lastName, nameId);

							Logger.info("FirstName = " + firstName + " lastName = " + lastName + " name ID = " + nameId) ;
							result.cast.addElement(castmember);
						}
						castcount++;
					}


				}
				else if(item.getNodeName().equals("episodeinfo") ){
					int count = 0;
					NamedNodeMap attrs = item.getAttributes();

					// Keeps only the season, episode and rating attributes, and skips null values.
					while (attrs != null && count < attrs.getLength()) {
						Node concept = attrs.item(count);
						if (concept != null && concept.getNodeValue() != null) {
							String value = concept.getNodeValue();

							if (value != null) {
								if (concept.getNodeName().equals("season")) {
									result.season = value;
									Logger.info("Season = " + value);
								}
								else if (concept.getNodeName().equals("episode")) {
									result.episodeNumber = value;
									Logger.info("Episode num  = " + value);
								}
								else if (concept.getNodeName().equals("rating")) {
									result.rating = value;
									Logger.info("Rating = " + value);
								}
							}
						}
						count++;
					}

					// The title is the element's first child value, so it is set only when text
					// comes before any child element.
					if (item.hasChildNodes() && item.getFirstChild() != null &&
							item.getFirstChild().getNodeValue() != null) {
						result.episodeTitle = item.getFirstChild().getNodeValue();
						Logger.info("Episode  = " + result.episodeTitle) ;
					}

				}

			}


		}
		return result;
	}
}
