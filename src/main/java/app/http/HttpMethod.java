/*
 * Names the three HTTP request methods: GET, POST and HEAD.
 */
package app.http;

public enum HttpMethod 
{
	GET,
	POST,
	HEAD
}
