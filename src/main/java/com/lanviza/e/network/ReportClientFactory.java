package com.lanviza.e.network;

public class ReportClientFactory {

     public ReportClientFactory() {

     }

     /**
      * Returns a new CollectorConfig on every call; nothing is cached.
      */
     public CollectorConfig createClient(String baseUrl) {
         return new CollectorConfig(baseUrl);

     }
}
