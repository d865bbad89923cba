// Stand-in for comScore analytics (the configuration object of com.comscore.Analytics.getConfiguration()): keeps the publisher clients.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    private final List<PublisherConfiguration> clients = new ArrayList<>();

    public synchronized void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    synchronized List<String> publisherIds() {
        List<String> ids = new ArrayList<>();
        for (PublisherConfiguration client : clients)
            ids.add(client.publisherId);
        return ids;
    }
}
