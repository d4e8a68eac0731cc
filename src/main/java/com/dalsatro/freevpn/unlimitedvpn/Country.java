package com.dalsatro.freevpn.unlimitedvpn;

public class Country {
}
