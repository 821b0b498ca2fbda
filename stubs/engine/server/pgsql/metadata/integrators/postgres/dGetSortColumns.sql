/* Stand-in template of the batch engine's home (stubs/engine): PostgreSQL catalogs. */
/* PostgreSQL keeps no sort keys */
select null::text where false
