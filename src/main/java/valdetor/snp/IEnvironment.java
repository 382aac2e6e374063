package valdetor.snp;

/**
 * What a server hands to each IDispatch call about the request it serves. It names nothing
 * itself; a server passes its own implementation, or null.
 */
public interface IEnvironment {
}
