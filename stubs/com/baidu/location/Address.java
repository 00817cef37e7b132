// Stand-in for the Baidu location SDK's Address (com.baidu.location, not served by any registry).
package com.baidu.location;

/** The address parts of a BDLocation. */
public class Address {

    final String city;
    public final String district;
    public final String street;

    Address(String city, String district, String street) {
        this.city = city;
        this.district = district;
        this.street = street;
    }
}
