/*
 * Serializable holder for a list of asset entries, each with a name, a revision number and three
 * integer fields.
 */
package com.selnoren.scanner.sync;

import java.io.Serializable;
import java.util.ArrayList;

public class ResAssetRevision implements Serializable {
	private static final long serialVersionUID = 1L;
	public ArrayList<Asset> assets;

    public static class Asset implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
        public int rev;
        public int a;
        public int m;
        public int d;
    }

}
