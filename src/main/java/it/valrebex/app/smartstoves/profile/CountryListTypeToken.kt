/*
 * Declares the Gson type token used to parse a list of countries.
 */
package it.valrebex.app.smartstoves.profile

import com.google.gson.reflect.TypeToken
import it.valrebex.app.smartstoves.model.Country

class CountryListTypeToken : TypeToken<List<Country>>()
