/*
 * Immutable pair of integer country and city codes that can be written to an Android Parcel and
 * rebuilt through CREATOR.
 */
package com.talrovel.accuroam.core.search;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class CountryCity implements android.os.Parcelable {
  public static final Parcelable.Creator<CountryCity> CREATOR = new Parcelable.Creator<CountryCity>() {
    @Override
    public CountryCity createFromParcel(final Parcel source) {
      return readCountryCity(source);
    }

    public CountryCity readCountryCity(final Parcel source) {
      // Reads in the exact order writeToParcel writes: first the no-exception header, then
      // country, then city. readException throws if the header records an exception, and
      // reordering either side swaps or corrupts the values.
      source.readException();
      final int country = source.readInt();
      final int city = source.readInt();
      return new CountryCity(country, city);
    }

    @Override
    public CountryCity[] newArray(int size) {
      return newCountryCityArray(size);
    }

    public CountryCity[] newCountryCityArray(int size) {
      return new CountryCity[size];
    }
  };

  private final int country;
  private final int city;

  public CountryCity(int country, int city) {
    this.country = country;
    this.city = city;
  }

  @Override
  public String toString() {
    return "country: " + country + ", city: " + city;
  }

  public int getCountry() {
    return country;
  }

  public int getCity() {
    return city;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeNoException();
    dest.writeInt(country);
    dest.writeInt(city);
  }

  @Override
  public int describeContents() {
    // Zero because only plain ints are written, with no file descriptors.
    return 0;
  }
}
