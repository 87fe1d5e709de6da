// Stand-in for Places' AutocompleteFilter: the country the predictions are meant for. The stand-in
// place list has no countries, so the search bounds alone narrow it.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public static final class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
