select * from "$SCHEMA"."$TABLE" limit $LIMIT
