/*
 * Declares the Gson type token used to parse a list of counties.
 */
package it.valrebex.app.smartstoves.profile

import com.google.gson.reflect.TypeToken
import it.valrebex.app.smartstoves.model.County

class CountyListTypeToken : TypeToken<List<County>>()
