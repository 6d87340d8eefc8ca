package com.qualcomm.qti.snpe;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;

import standin.JsonModel;

/**
 * Stand-in for the SNPE library, which is not served: it builds a NeuralNetwork from a model file
 * in the stand-ins' JSON format (see standin.JsonModel). There is one runtime here, so the
 * runtime order is taken and not used.
 */
public class SNPE {
    public static class NeuralNetworkBuilder {
        private JsonModel model;

        public NeuralNetworkBuilder(Application application) {
        }

        public NeuralNetworkBuilder setDebugEnabled(boolean debug) {
            return this;
        }

        public NeuralNetworkBuilder setRuntimeOrder(NeuralNetwork.Runtime... order) {
            return this;
        }

        public NeuralNetworkBuilder setModel(InputStream model, int size) throws IOException {
            this.model = JsonModel.read(model);
            return this;
        }

        public NeuralNetwork build() {
            if (model == null) throw new IllegalStateException("No model set");
            return new NeuralNetwork(model);
        }
    }
}
