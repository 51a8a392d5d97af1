/*
 * Fetches the country list from the backend.
 */
package tv.briratec.app.data.repository

import tv.briratec.app.model.WiWiCountry

class CountryRepository {
    /** The active countries, in the backend's order. */
    suspend fun getCountries(): Result<List<WiWiCountry>> =
        WiWiBackend.request("GET", "countries") { json ->
            val countries = json.getJSONArray("countries")
            // One country without a region fails the whole list.
            List(countries.length()) { WiWiCountry.fromJson(countries.getJSONObject(it)) }
        }
}
