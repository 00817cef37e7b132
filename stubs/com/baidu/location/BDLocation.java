// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location, not served by any registry).
package com.baidu.location;

/** One location report; a failed one has no city (getCity() is null). See LocationClient. */
public class BDLocation {

    private final Address address;

    BDLocation(String city, String district, String street) {
        address = new Address(city, district, street);
    }

    public String getCity() {
        return address.city;
    }

    public Address getAddress() {
        return address;
    }
}
