/*
 * Holds a domain string together with two integer counters, unMapping and okMapping, which the
 * constructor sets together.
 */
package general;

public class doname_Object 
{
	  public String domain = "";
	  public int unMapping = 0;
	  public int okMapping = 0;
	  
	  public doname_Object(String domain , int unMapping , int okMapping)
	  {
			  this.domain = domain;
			  this.unMapping = unMapping;
			  this.okMapping = okMapping;
	  }
}
