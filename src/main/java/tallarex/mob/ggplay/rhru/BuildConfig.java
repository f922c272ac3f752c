package tallarex.mob.ggplay.rhru;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
