package weblogic.utils.http;

import java.util.Hashtable;

/**
 * The parameters of a request, from its query and its form body: each name to its values
 * (String[]).
 */
public class QueryParams extends Hashtable {
}
