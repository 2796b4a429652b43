package com.ralrarex.approovsdk;

// records whether the network was found to be poor during a fetch
class NetworkStatus {
    private boolean poorNetwork;

    void setPoorNetwork(boolean poorNetwork) {
        this.poorNetwork = poorNetwork;
    }

    boolean isPoorNetwork() {
        return poorNetwork;
    }
}
